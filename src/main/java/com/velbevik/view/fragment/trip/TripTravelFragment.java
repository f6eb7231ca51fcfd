/*
 * Shows one trip day as a list of travel items: period separators, POI visits, free-text notes,
 * activities and a separate accommodation section. onMenuItemSelected reads the day's visits in
 * one query and copies them into two in-memory MatrixCursors, index 0 for regular rows and index 1
 * for accommodation rows. TravelItemAdapter chooses a row layout from each row's type, period and
 * position, and its holders bind the row. AccommodationViewHolder is built fresh for each
 * accommodation row through bindAccommodationView. Row clicks save the tapped day and period as
 * the trip's current position on a background thread, then open a dialog on the UI thread only if
 * the activity is not finishing. subjectKey and viewMode are set in onCreate and read while
 * binding.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripQueries;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.DayPart;
import com.velbevik.model.TripClauses;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.poidetail.PoiDetailFragment3;
import com.velbevik.view.fragment.poireview2.PoiReviewDialog;
import com.velbevik.view.trip.switchdialog.PlaceListDialog;
import com.velbevik.view.trip.switchdialog.TripSwitchDialog;
import com.velbevik.view.web.WebViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Builds the day's cursors in loadCursors, wraps a cursor in TravelItemAdapter in createAdapter,
 * and binds accommodation rows one view at a time in bindAccommodationView.
 */
public final class TripTravelFragment extends BaseTripListFragment {

	/**
	 * Holds the value of AppPreferences.getUserId, read in onCreate and passed to
	 * TripVisit.matchesCreator when edit mode decides whether a row shows its delete button.
	 */
	private int	viewMode;

	/**
	 * Delegates to onMenuItemSelected, whose array is created before any query, so the caller
	 * always gets two cursors, possibly empty.
	 */
	@Override
	protected final Cursor[] loadCursors(int day) {
		return onMenuItemSelected(day);
	}

	/**
	 * Handles only request 1040 itself, branching on the action code, and then passes every
	 * request, handled or not, to the superclass.
	 */
	@Override
	public final void onDialogAction(final int requestId, final int action) {
		if (requestId == 1040) {
			switch (action) {
				case 900000:
					// The accommodation lookup runs off the UI thread, and the dialog is chosen in
					// onPostExecute on the UI thread, only while the activity is not finishing.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(final Void... params) {
							return PointOfInterest.hasAccommodationPoi(getDatabase());
						}

						@Override
						protected final void onPostExecute(final Boolean result) {
							super.onPostExecute(result);
							if (!isActivityFinishing()) {
								// With no accommodation place stored, the user goes straight to
								// the add-place dialog; otherwise guide options open, receiving
								// the lookup result.
								if (!result) {
									Navigator.showAddPoiDialog(-1, 102, 900000, R.string.Private_Place, getChildFragmentManager(), true);
								} else {
									GuideLauncher.openGuideOptions(900000, getActivity(), result, ActionType.ACCOMODATION);
								}
							}
						}
					}.execute();
					break;
				case 12111112:
					// Checks in the background whether category 900000 has entries, then shows the
					// general add dialog if it has and the add-place dialog if not.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(final Void... params) {
							return hasPlaces();
						}

						@Override
						protected final void onPostExecute(final Boolean result) {
							super.onPostExecute(result);

							if (result != null) {
								boolean finished = isActivityFinishing();
								if (!finished) {
									if (result) {
										Navigator.showAddDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
									} else {
										// finished is false whenever this line runs, because of
										// the enclosing check, so false is what reaches the
										// dialog's last argument.
										Navigator.showAddPoiDialog(-1, 102, 900000, R.string.Private_Place,
												getChildFragmentManager(), finished);
									}
								}
							}
						}

						// Counts the rows of the category query; an exception is reported and
						// treated as no places, and finally closes the cursor on every path,
						// including the early return.
						private Boolean hasPlaces() {
							Cursor cursor = null;
							try {
								cursor = TripClauses.queryCategoryList(getDatabase(), 900000);
								return cursor != null && cursor.getCount() > 0;
							} catch (Exception e) {
								AndroidUtils.reportException(e, false);
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							return Boolean.FALSE;
						}
					}.execute();
					break;
				case 12111113:
					// Opens guide options for 900001 without a database check, passing false where
					// the 900000 branch passes its lookup result.
					GuideLauncher.openGuideOptions(900001, getActivity(), false, ActionType.ACCOMODATION);
					break;
			}
		}

		super.onDialogAction(requestId, action);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		// Stores the light gray color as a hex string; both POI and accommodation holders pass it
		// to WebViewHelper.colorText to tint the reservation and room type labels.
		subjectKey = AndroidUtils.toHexColor(AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.light_gray));
		viewMode = AppPreferences.getUserId(getContext());
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Released with the fragment; only onCreate sets it again.
		subjectKey = null;
	}

	@Override
	public final void updateItem(final int dbId, final int subjectId, final int position) {
		// isTemplate is true only when a parent host exists, it has a trip and that trip is a
		// template; any missing piece yields false instead of a null dereference.
		TripHost tripFragment = getParentTripFragment();
		Trip trip;
		boolean isTemplate = tripFragment != null && (trip = tripFragment.getTrip()) != null && trip.isTemplate;
		ActivityDialogFragment.show(getChildFragmentManager(), dbId, subjectId, position, isTemplate);
	}

	@Override
	protected final BaseTripListFragment.TripCursorAdapter createAdapter(final Cursor tripVisitsCursor) {
		// The adapter's getItemViewType decides each row's layout from the columns bound in
		// bindColumns.
		return new TravelItemAdapter(tripVisitsCursor);
	}

	/**
	 * Builds the day's list from one query. cursors[0] receives period separators and
	 * non-accommodation visits, and cursors[1] receives accommodation visits or a placeholder.
	 * Both use TripQueries.poiColumns, so every addRow array must follow that column order. If the
	 * activity is gone, nothing is queried; if anything throws, it is reported and the rows added
	 * so far are returned. The source cursor is closed in finally.
	 */
	private MatrixCursor[] onMenuItemSelected(final int currentDay) {
		Cursor cursor = null;
		final MatrixCursor[] cursors = new MatrixCursor[] { new MatrixCursor(TripQueries.poiColumns), new MatrixCursor(TripQueries.poiColumns) };
		new Diagnostics();
		try {
			if (getActivity() != null) {
				final GroupInfo groupInfo = GroupInfo.load(getDatabase());
				final Context appContext = getActivity().getApplicationContext();
				// Start times are parsed and end times formatted with this 12-hour pattern in the
				// user's locale, so an end time is computed only for stored times matching it.
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", AppPreferences.getCurrentLocale(appContext));

				final TripHost tripDay = getParentTripFragment();
				final Trip trip = tripDay.getTrip();
				// A null host or trip throws here; the catch reports it and the two cursors are
				// returned empty.
				cursor = TripVisit.queryDayVisits(currentDay, trip.dbId, getDatabase());

				int period;
				// Remembers which periods have been seen, so each period gets at most one
				// separator row.
				final List<Integer> periodsUsed = new ArrayList<Integer>();
				// Order in view for visit rows, starting at 1 and advanced only by visits, so
				// separators take no number; after the loop it is one past the last visit and
				// becomes the placeholder's order.
				int position = 1;
				// The loop also stops once the activity starts finishing, returning a partial
				// list.
				while (cursor != null && cursor.moveToNext() && !isActivityFinishing()) {
					period = cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZIDMTRIP"));

					// Separator rows take the negated period id as their id; visit rows below are
					// only added for ids above zero.
					PointOfInterest poiPeriod = new PointOfInterest(-period);
					poiPeriod.isSeparatorView = true;
					poiPeriod.name = cursor.getString(cursor.getColumnIndex("ZPERIODTYPE_ZNAME"));

					poiPeriod.periodType = period;
					poiPeriod.dayNumber = currentDay;
					boolean isAccommodation = cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZISACCOMMODATION")) == 1;
					int visitId = cursor.getInt(cursor.getColumnIndex("_id"));
					// A period row counts as having an item when it is an accommodation period or
					// joins a real visit; inside the non-accommodation branch this reduces to
					// visitId > 0.
					poiPeriod.hasPoiItem = isAccommodation || visitId > 0;
					// Only the first row seen for a period decides its separator: if that row has
					// no visit, the period is still marked used, and later rows of the same period
					// add none. The DAY period never gets a separator.
					if (!isAccommodation && !periodsUsed.contains(period)) {
						periodsUsed.add(period);
						if (poiPeriod.hasPoiItem && period != DayPart.DAY.id) {
							// Separator row: placeholders fill the visit-only columns, and the
							// boolean flags are stored as 1 or 0, which getItemViewType later
							// compares against 1.
							cursors[0].addRow(new Object[] { poiPeriod.poiId, poiPeriod.rating, poiPeriod.name, poiPeriod.picture, poiPeriod.categoryName, poiPeriod.dayNumber,
									poiPeriod.periodType, poiPeriod.orderInView, poiPeriod.getLatitude(), poiPeriod.getLongitude(), poiPeriod.orderInPeriod, poiPeriod.mtripId,
									(poiPeriod.isStartingPoint ? 1 : 0), (poiPeriod.isSeparatorView ? 1 : 0), (poiPeriod.hasPoiItem ? 1 : 0), poiPeriod.cityAreaName, -1, "", 0, "",
									poiPeriod.visitStartTime, "", poiPeriod.description, "", "", -1, "", "", "", "", poiPeriod.pictureId, "", "", 0, "", "", -1, -1, "", -1, "",
									poiPeriod.creatorId });
						}
					}

					// Rows without a visit id only contribute to separators; everything below
					// builds one visit row.
					if (visitId > 0) {
						float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
						String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
						int duration = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION"));
						String startTime = cursor.getString(cursor.getColumnIndex("ZVISIT_ZSTART_TIME"));

						String endTime = "";
						// End time is start plus duration, e.g. start "09:30 AM" with duration 90
						// gives "11:00 AM". A blank start, a duration of zero or less, or a start
						// that fails to parse leaves it empty.
						if (duration > 0 && !AppUtils.isBlank(startTime)) {
							try {
								final Calendar cal = Calendar.getInstance();
								cal.setTime(simpleDateFormat.parse(startTime));
								cal.add(Calendar.MINUTE, duration);
								endTime = simpleDateFormat.format(cal.getTime());
							} catch (Exception ignored) {
							}
						}
						String category = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
						String comments = cursor.getString(cursor.getColumnIndex("ZVISIT_ZCOMMENTS"));
						if (!AppUtils.isBlank(comments)) {
							// Newlines become <br> because the holders render comments through
							// AndroidUtils.htmlToSpanned as HTML.
							comments = comments.replaceAll("\n", "<br>");
						}

						int idMtrip = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
						String description = "";
						// Items with a positive ZA_ZIDMTRIP take their description from the POI
						// description column, others from the shared-POI description column.
						if (idMtrip > 0) {
							description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POI_ZTEXTHTML"));
						} else {
							description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POISHARE_ZTEXTHTML"));
						}
						if (!AppUtils.isBlank(description)) {
							description = WebViewHelper.fixHtml(WebViewHelper.toHtmlLineBreaks(description)).trim();
						}
						// The guide column is expected as four parts joined by "###"; any other
						// count falls back to the app name, blank, "-1" and blank. String.split
						// drops trailing empty parts, so "x###y###5###" yields three parts and
						// falls back too.
						String[] travelTypeGuide = AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZGUIDE_TRAVEL_TYPE"))).split("###");
						if (travelTypeGuide == null || travelTypeGuide.length != 4) {
							AppSettings.getInstance(appContext);
							travelTypeGuide = new String[] { AppSettings.getAppNameLower(), "", "-1", "" };
						}
						String pictureUrl = null;
						Integer pictureId = -1;
						// ZA_ZPICTURE holds "url###id" and is used only when it splits into
						// exactly two parts, e.g. "pic.jpg###42" gives url pic.jpg and id 42; a
						// value without the separator leaves the url null and the id -1. A
						// non-numeric id throws and ends the build in the catch.
						String picturesPath = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
						if (!AppUtils.isBlank(picturesPath)) {
							String[] split2 = picturesPath.split("###");
							if (split2.length == 2) {
								pictureUrl = split2[0];
								if (!AppUtils.isBlank(split2[1])) {
									pictureId = Integer.valueOf(split2[1]);
								}
							}
						}

						String category2 = cursor.getString(cursor.getColumnIndex("ZTYPE"));
						// Accommodation visits go to cursors[1] with comments, reservation code,
						// room type, picture list and related-POI list blanked; other visits go to
						// cursors[0]. A category named "Not classified" gets an empty symbol, and
						// the reviewable value is 0 unless the group has review activities.
						cursors[isAccommodation ? 1 : 0].addRow(new Object[] { visitId, rating, name, pictureUrl, category, currentDay, period, position,
								cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")), cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")),
								cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")), idMtrip, 0, 0, 0,
								cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME")), cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")),
								cursor.getString(cursor.getColumnIndex("ZSYMBOL")), cursor.getInt(cursor.getColumnIndex("ZPOIVISIT_ZVISITED")),
								cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY")), startTime, category2, description, endTime,
								"Not classified".equalsIgnoreCase(category) ? "" : cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZSYMBOL")),
								cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE")), isAccommodation ? "" : comments,
								isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE")),
								isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM")),
								cursor.getString(cursor.getColumnIndex("ZVISIT_ZTAGS")), pictureId,
								isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZPICTURE_CURSOR")),
								isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZPOI_RELATED_CURSOR")), cursor.getPosition(), travelTypeGuide[0],
								travelTypeGuide[1], ((groupInfo != null && groupInfo.hasReviewActivities) ? cursor.getInt(cursor.getColumnIndex("ZA_REVIEWABLE")) : 0),
								cursor.getInt(cursor.getColumnIndex("ZVISIT_ZISOPTIONEL")), cursor.getString(cursor.getColumnIndex("ZVISIT_ZBOOKING_URL")),
								AppUtils.orNegativeOne(travelTypeGuide[2]), travelTypeGuide[3], cursor.getInt(cursor.getColumnIndex("ZVISIT_ZCREATORID")) });
						position++;
					}
				}

				SettingsManager.isDevBuild();
				// With no accommodation visit for the day, a placeholder created with -8 is added,
				// but only for non-template trips outside edit mode; AccommodationViewHolder shows
				// its specify layout for that id.
				if (cursors[1].getCount() <= 0) {
					if (!trip.isTemplate && !isEditMode) {
						PointOfInterest poiPeriod = new PointOfInterest(-8);
						// False here, since the enclosing check requires a non-template trip, so
						// the placeholder is not flagged as a separator.
						poiPeriod.isSeparatorView = (trip.isTemplate);
						poiPeriod.isStartingPoint = true;
						poiPeriod.periodType = DayPart.ACCOMMODATION.id;
						poiPeriod.dayNumber = currentDay;
						// Placed after the last visit, using the counter left by the loop.
						poiPeriod.orderInView = position;
						cursors[1] //
								.addRow(new Object[] { poiPeriod.poiId, poiPeriod.rating, poiPeriod.name, poiPeriod.picture, poiPeriod.categoryName, poiPeriod.dayNumber,
										poiPeriod.periodType, poiPeriod.orderInView, poiPeriod.getLatitude(), poiPeriod.getLongitude(), poiPeriod.orderInPeriod,
										poiPeriod.mtripId, (poiPeriod.isStartingPoint ? 1 : 0), (poiPeriod.isSeparatorView ? 1 : 0), (poiPeriod.hasPoiItem ? 1 : 0),
										poiPeriod.cityAreaName, poiPeriod.subjectId, poiPeriod.symbol, 0, poiPeriod.municipality, "", poiPeriod.subjectType, poiPeriod.description,
										"", "", -1, poiPeriod.comments, poiPeriod.reservationCode, poiPeriod.roomType, poiPeriod.tags, poiPeriod.pictureId, "", "", -1,
										"", "", 0, 0, "", -1, "", poiPeriod.creatorId });
					}
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return cursors;
	}

	@Override
	protected final boolean bindAccommodationView(final View view, final Cursor cursor) {
		try {
			return new AccommodationViewHolder(view).bindData(cursor);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
	}

	/**
	 * Adapter for the regular list: bindColumns resolves extra column indexes per cursor,
	 * getItemViewType picks among free-text, activity, header and POI rows, and onBindViewHolder
	 * dispatches to the matching holder.
	 */
	private final class TravelItemAdapter extends TripCursorAdapter {
		private final boolean isPremium;

		public TravelItemAdapter(final Cursor cursor) {
			super(cursor);
			getActivity().getApplicationContext();
			// Captures SettingsManager.isDevBuild() once per adapter; view-type and click
			// decisions read this stored value rather than calling it again.
			isPremium = SettingsManager.isDevBuild();
		}

		@Override
		public final void bindColumns(final Cursor cursor) {
			super.bindColumns(cursor);
			// Lookups are skipped for a null cursor or a finishing activity, leaving earlier
			// indexes in place.
			if (cursor != null && !isActivityFinishing()) {
				typeColumn = cursor.getColumnIndex("ZTYPE");
				descriptionColumn = cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML");
				durationColumn = cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION");
				categorySymbolColumn = cursor.getColumnIndex("ZCATEGORY_ZSYMBOL");
				shareIdColumn = cursor.getColumnIndex("ZA_ZIDSHARE");
				commentsColumn = cursor.getColumnIndex("ZVISIT_ZCOMMENTS");
				tagsColumn = cursor.getColumnIndex("ZVISIT_ZTAGS");
				reservationColumn = cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE");
				roomTypeColumn = cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM");
				travelTypeColumn = cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE");
				skuColumn = cursor.getColumnIndex("ZGUIDE_SKU");
				optionalColumn = cursor.getColumnIndex("ZVISIT_ZISOPTIONEL");
				bookingUrlColumn = cursor.getColumnIndex("ZVISIT_ZBOOKING_URL");
				dsIdColumn = cursor.getColumnIndex("ZDS_ZIDM");
				departureIataColumn = cursor.getColumnIndex("ZDS_ZDEPARTURE_IATA");
			}
		}

		/**
		 * Indexes found by name in bindColumns; Cursor.getColumnIndex gives -1 for a name the
		 * cursor lacks.
		 */
		int	typeColumn;
		int	descriptionColumn;
		int	durationColumn;
		int	categorySymbolColumn;
		int	shareIdColumn;
		int	commentsColumn;
		int	tagsColumn;
		int	reservationColumn;
		int	roomTypeColumn;
		int	travelTypeColumn;
		int	skuColumn;
		int	optionalColumn;
		int bookingUrlColumn;
		int dsIdColumn;
		int departureIataColumn;

		// Create new views (invoked by the layout manager)
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			// Types 10 and 3 share ActivityViewHolder but inflate different row layouts; type 4
			// uses FreeTextViewHolder, 0 the header holder and 1 PoiViewHolder.
			if (viewType == 4) {
				View v = getInflater().inflate(R.layout.trip_travel_activity_free_txt_row, viewGroup, false);
				viewHolder = new FreeTextViewHolder(v);
			} else if (viewType == 3 || viewType == 10) {
				View v = getInflater().inflate(viewType == 10 ? R.layout.trip_travel_activity_new_row : R.layout.trip_travel_activity_row,
						viewGroup, false);
				viewHolder = new ActivityViewHolder(v);
			} else if (viewType == 0) {
				viewHolder = this.onCreateHeaderViewHolder(viewGroup);
			} else if (viewType == 1) {
				View v = getInflater().inflate(R.layout.trip_travel_poi_activity_row, viewGroup, false);
				viewHolder = new PoiViewHolder(v);
			}
			return viewHolder;
		}

		@Override
		public final int getItemViewType(final int position) {
			try {
				final Cursor cursor = (Cursor) getItem(position);
				if (cursor != null && cursor.getPosition() >= 0) {
					String guideKey = cursor.getString(typeColumn);
					boolean isFreeTxt = "free_text".equalsIgnoreCase(guideKey);
					if (isFreeTxt) {
						return 4;
					}
					boolean isActivity = "activity".equalsIgnoreCase(guideKey);
					// This branch is only for the activity at cursor position 0 in the DAY period.
					if (isActivity && isPremium && cursor.getInt(periodTypeColumn) == DayPart.DAY.id && cursor.getPosition() == 0) {
						boolean showAsActivity = false;
						String pictures = cursor.getString(cursor.getColumnIndex("ZPICTURE_CURSOR"));

						// With pictures and a positive share id, type 10 is returned as soon as
						// the split yields any entry.
						if (!AppUtils.isBlank(pictures) && cursor.getInt(shareIdColumn) > 0) {
							final String[] picturesArray = pictures.split("\\|\\|");
							if (picturesArray != null && picturesArray.length > 0) {
								return 10;
							}
							if (cursor.getInt(periodTypeColumn) == DayPart.DAY.id) {
								showAsActivity = true;
							}
						} else if (cursor.getInt(periodTypeColumn) == DayPart.DAY.id) {
							showAsActivity = true;
						}

						// showAsActivity is true whenever this point is reached, since the branch
						// already requires the DAY period; and because isPremium is also required,
						// appSku always ends up as the guide sku column.
						if (showAsActivity) {
							AppSettings.getInstance(getActivity().getApplicationContext());
							String appSku = AppSettings.getAppNameLower();
							if (isPremium || "organized_trip_2".equalsIgnoreCase(cursor.getString(travelTypeColumn)) || "organized_trip".equalsIgnoreCase(cursor.getString(travelTypeColumn))) {
								appSku = cursor.getString(skuColumn);
							}

							// Falls back to layout 3 when the sku is "ghost_city" or blank and
							// there is no departure IATA code; e.g. sku "ghost_city" with a blank
							// code gives 3, while the same sku with a code moves on to the next
							// check.
							if (("ghost_city".equalsIgnoreCase(appSku) || AppUtils.isBlank(appSku)) && AppUtils.isBlank(cursor.getString(departureIataColumn))) {
								return 3;
							}
							// A blank travel type also gives 3 when the app name is "ghost_city"
							// or the sku is blank; every other case ends in 10.
							if (AppUtils.isBlank(cursor.getString(travelTypeColumn))) {
								AppSettings.getInstance(getActivity().getApplicationContext());
								if ("ghost_city".equalsIgnoreCase(AppSettings.getAppNameLower()) || AppUtils.isBlank(appSku)) {
									return 3;
								}
							}
						}
						return 10;
					}
					if (isActivity) {
						return 3;
					}
					if (cursor.getInt(periodTypeColumn) == DayPart.ACCOMMODATION.id) {
						return 15;
					}
					if (cursor.getInt(separatorColumn) == 1) {
						return 0;
					}
					return 1;
				}
				return -1;
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
				return 0;
			}
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
			try {
				getClass().getName();
				new Diagnostics();
				final boolean isClosed = cursor.isClosed();
				// Reading a closed cursor throws, so the row is left unbound.
				if (isClosed) {
					return;
				}

				final int itemViewType = getItemViewType(position);
				Integer.valueOf(itemViewType);
				if (itemViewType == 4) {
					FreeTextViewHolder viewHolder2 = (FreeTextViewHolder) viewHolder;

					// Free-text rows prefer the visit comments and fall back to the description
					// HTML; the view is hidden first and shown only when one of them has text.
					final String description = AppUtils.emptyIfNull(cursor.getString(commentsColumn));

					viewHolder2.descriptionTV.setVisibility(View.GONE);
					if (!AppUtils.isBlank(description)) {
						viewHolder2.descriptionTV.setVisibility(View.VISIBLE);
						viewHolder2.descriptionTV.setText(AndroidUtils.htmlToSpanned(description));
					} else {
						viewHolder2.descriptionTV.setText("");
						final String freeTextHtml = AppUtils.emptyIfNull(cursor.getString(descriptionColumn));
						if (!AppUtils.isBlank(freeTextHtml)) {
							Spanned descri = AndroidUtils.htmlToSpanned(freeTextHtml);
							if (descri != null) {
								viewHolder2.descriptionTV.setVisibility(View.VISIBLE);
								viewHolder2.descriptionTV.setText(descri);
							}
						}
					}

					final String tag = cursor.getString(tagsColumn);
					if (!AppUtils.isBlank(tag)) {
						viewHolder2.tagTV.setText(tag);
						viewHolder2.tagTV.setVisibility(View.VISIBLE);
					} else {
						viewHolder2.tagTV.setVisibility(View.GONE);
					}

				} else if (itemViewType == 10 || itemViewType == 3) {
					ActivityViewHolder viewHolder2 = (ActivityViewHolder) viewHolder;
					viewHolder2.bindData(cursor);
				} else if (itemViewType == 1) {
					PoiViewHolder viewHolder2 = (PoiViewHolder) viewHolder;
					viewHolder2.bindData(cursor);
				} else if (itemViewType == 0) {
					this.onBindHeaderViewHolder(viewHolder, position);
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}

		/**
		 * Binds activity rows (types 3 and 10): title, description, time banner, related POIs,
		 * pictures or a header image, tags and optional-booking controls. bindData stores ids,
		 * day, period and order in the base holder fields that onClick reads.
		 */
		final class ActivityViewHolder extends TripPagerFragment.DayViewHolder {

			public View              rateItButton;
			public View              bannerTimeLayout;
			public View              timeSeparator;
			public TextView          tagView;
			public String            bookingUrl;

			public TextView          iconView;
			public TextView          startTimeView;
			public TextView          endTimeView;
			public LinearListView    poiList;
			public LinearListView    pictureList;

			public View              isOptionalLayout;
			public View              bookOptionalButton;
			public TextView          titleView;

			public TextView          descriptionView;
			public View              pictureLayout;
			public ImageViewWithCallBack userPicView;
			public View              timeStartSeparator;

			public ActivityViewHolder(final View itemView) {
				super(itemView);
				rateItButton = itemView.findViewById(R.id.rateItBtn);
				rateItButton.setVisibility(View.GONE);
				rateItButton.setOnClickListener(this);

				iconView = (TextView) itemView.findViewById(R.id.iconActivity);

				if (iconView != null) {
					iconView.setTypeface(FontCache.getMtripSubjectsFont(itemView.getContext().getApplicationContext()));
				}

				startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);

				endTimeView = (TextView) itemView.findViewById(R.id.endTimeTV);
				titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);

				descriptionView = (TextView) itemView.findViewById(R.id.descriptionTV);

				poiList = (LinearListView) itemView.findViewById(R.id.poiLV);
				pictureList = (LinearListView) itemView.findViewById(R.id.pictureLV);
				bannerTimeLayout = itemView.findViewById(R.id.bannerTimeLL);

				timeSeparator = itemView.findViewById(R.id.timeSepartorTV);
				timeStartSeparator = itemView.findViewById(R.id.timeStartSepartorTV);

				tagView = (TextView) itemView.findViewById(R.id.tagTV);

				pictureLayout = itemView.findViewById(R.id.pictureLL);
				if (pictureLayout != null) {
					pictureLayout.setVisibility(View.GONE);
				}
				userPicView = (ImageViewWithCallBack) itemView.findViewById(R.id.userPic);
				if (userPicView != null) {
					// Header image height is 35% of the screen height but at least 180dp; e.g. a
					// 2000px screen gives 700px, which beats 540px for 180dp at density 3.
					userPicView.getLayoutParams().height = Math.max((int) (AppPreferences.getInstance(getActivity().getApplicationContext()).screenHeight * 0.35),
							AndroidUtils.toPixels(180, getResources().getDisplayMetrics()));
					userPicView.getLayoutParams().width = screenInfo.width;

					userPicView.setVisibility(View.GONE);
					// The picture area stays hidden until the image actually loads and is hidden
					// again when loading fails.
					userPicView.setImageCallBack(new ImageCallback() {

						@Override
						public final void onImageLoaded() {
							if (pictureLayout != null) {
								pictureLayout.setVisibility(View.VISIBLE);
							}

							if (userPicView != null) {
								userPicView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public final boolean onImageFailed() {
							if (pictureLayout != null) {
								pictureLayout.setVisibility(View.GONE);
							}
							return false;
						}
					});
				}

				// Row taps arrive through selectionHackLL; onClick separates them from the rate
				// and booking buttons by view id.
				itemView.findViewById(R.id.selectionHackLL).setOnClickListener(this);

				isOptionalLayout = itemView.findViewById(R.id.is_optional_ll);
				bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);
				bookOptionalButton.setOnClickListener(this);
			}

			/**
			 * The related-POI list, picture list, picture area, banner, tags and optional layout
			 * are each set or reset on every bind, so a recycled holder shows only this row's
			 * content there.
			 */
			public final void bindData(final Cursor cursor) {

				if (iconView != null) {
					iconView.setVisibility(View.GONE);
				}
				// rowIndex comes from the position column and dayOffset from the subject id
				// column; both are later passed to the switch and update dialogs.
				rowIndex = cursor.getInt(positionColumn);
				id = cursor.getInt(idColumn);
				dayOffset = cursor.getInt(subjectIdColumn);
				dayNumber = cursor.getInt(dayNumberColumn);
				dayPeriod = cursor.getInt(periodTypeColumn);

				int isReviewable = cursor.getInt(reviewableColumn);
				boolean isReviewableBoolean;

				isReviewableBoolean = isReviewable == 1;

				// The rate button appears only for reviewable rows outside edit mode.
				rateItButton.setVisibility(isEditMode || !isReviewableBoolean ? View.GONE : View.VISIBLE);

				titleView.setText(cursor.getString(nameColumn));
				String description = "";

				// Visit comments take precedence over the POI description; with neither, the
				// description view is cleared and hidden.
				description = AppUtils.emptyIfNull(cursor.getString(commentsColumn));
				if (!AppUtils.isBlank(description)) {
					descriptionView.setText(AndroidUtils.htmlToSpanned(description));
				} else {
					description = AppUtils.emptyIfNull(cursor.getString(descriptionColumn));
					if (!AppUtils.isBlank(description)) {
						descriptionView.setText(AndroidUtils.htmlToSpanned(description));
					} else {
						descriptionView.setText("");
						descriptionView.setVisibility(View.GONE);
					}
				}
				// end is read from the duration column and shown in endTimeView; endTime is read
				// from the category symbol column and shown in iconView.
				String start = cursor.getString(startTimeColumn);
				String end = cursor.getString(durationColumn);
				String endTime = cursor.getString(categorySymbolColumn);

				boolean existCategoryValues = !AppUtils.isBlank(endTime);
				boolean existTimeValues = !AppUtils.isBlank(end);
				boolean existStartTimeValues = !AppUtils.isBlank(start);

				// The banner shows when there is a symbol, a duration or a start time, or when the
				// row is reviewable, but never for the first row of the DAY period.
				if ((existCategoryValues || existTimeValues || existStartTimeValues || isReviewableBoolean)
						&& !(cursor.getPosition() == 0 && cursor.getInt(periodTypeColumn) == DayPart.DAY.id)) {
					bannerTimeLayout.setVisibility(View.VISIBLE);
					if (existStartTimeValues) {

						startTimeView.setVisibility(View.VISIBLE);
						timeStartSeparator.setVisibility(View.VISIBLE);
						startTimeView.setText(start);
					} else {
						timeStartSeparator.setVisibility(View.GONE);

						startTimeView.setVisibility(View.GONE);
					}

					if (existTimeValues) {

						endTimeView.setText(end);
						timeSeparator.setVisibility(View.VISIBLE);
						endTimeView.setVisibility(View.VISIBLE);
					} else {
						timeSeparator.setVisibility(View.GONE);
						endTimeView.setVisibility(View.GONE);
					}
					if (existTimeValues) {
						endTimeView.setText(end);
					}
					if (iconView != null) {
						boolean isBlank = AppUtils.isBlank(endTime);
						if (!isBlank) {
							iconView.setVisibility(isBlank ? View.GONE : View.VISIBLE);
							iconView.setText(endTime);
						}
					}
				} else {
					bannerTimeLayout.setVisibility(View.GONE);
				}
				poiList.setAdapter(null);
				poiList.setVisibility(View.GONE);

				// Related POIs are listed only for items with a positive share id; the column
				// holds entries joined by "||", each parsed by TravelRowAdapter.
				final int shareIdPoi = cursor.getInt(shareIdColumn);
				if (shareIdPoi > 0) {
					final String poiCursor = cursor.getString(cursor.getColumnIndex("ZPOI_RELATED_CURSOR"));
					if (!AppUtils.isBlank(poiCursor)) {
						final String[] poisArray = poiCursor.split("\\|\\|");
						if (poisArray != null && poisArray.length > 0) {
							poiList.setVisibility(View.VISIBLE);
							poiList.setAdapter(new TravelRowAdapter(Arrays.asList(poisArray)));
						}
					}
				}

				if (pictureLayout != null) {
					pictureLayout.setVisibility(View.GONE);
				}

				pictureList.setAdapter(null);
				pictureList.setVisibility(View.GONE);

				// The header image is considered only for the first DAY row that has no usable
				// picture list.
				boolean showPremiumUserPic = false;
				String pictures = cursor.getString(cursor.getColumnIndex("ZPICTURE_CURSOR"));

				if (!AppUtils.isBlank(pictures) && cursor.getInt(shareIdColumn) > 0) {
					final String[] picturesArray = pictures.split("\\|\\|");
					if (picturesArray != null && picturesArray.length > 0) {
						pictureList.setVisibility(View.VISIBLE);
						pictureList.setAdapter(new PictureTravelAdapter(Arrays.asList(picturesArray)));
					} else if (cursor.getInt(periodTypeColumn) == DayPart.DAY.id && cursor.getPosition() == 0) {
						showPremiumUserPic = true;
					}
				} else if (cursor.getInt(periodTypeColumn) == DayPart.DAY.id && cursor.getPosition() == 0) {
					showPremiumUserPic = true;
				}

				// appSku is the app name unless isPremium is set or the travel type is
				// organized_trip or organized_trip_2, in which case the guide sku column is used.
				// For "ghost_city", the image key combines sku and the dsId column, e.g.
				// "ghost_city_17", and loads only when a departure IATA code exists; any other sku
				// loads its "graphics" image.
				if (showPremiumUserPic) {
					Context appContext = getActivity().getApplicationContext();
					AppSettings.getInstance(appContext);
					String appSku = AppSettings.getAppNameLower();
					if (isPremium || "organized_trip_2".equalsIgnoreCase(cursor.getString(travelTypeColumn)) || "organized_trip".equalsIgnoreCase(cursor.getString(travelTypeColumn))) {
						appSku = cursor.getString(skuColumn);
					}

					if ("ghost_city".equalsIgnoreCase(appSku)) {
						String departureIata = cursor.getString(departureIataColumn);
						if (!AppUtils.isBlank(departureIata)) {
							if (pictureLayout != null) {
								pictureLayout.setVisibility(View.VISIBLE);
							}
							ImageLoader.load(AppPaths.getInstance(appContext).withHeaderSuffix(appSku + "_" + cursor.getInt(dsIdColumn)), departureIata, userPicView,
									AppPaths.getInstance(appContext).getGraphicsDir());
						}
					} else {
						if (pictureLayout != null) {
							pictureLayout.setVisibility(View.VISIBLE);
						}
						ImageLoader.load(AppPaths.getInstance(appContext).withHeaderSuffix(appSku), "graphics", userPicView,
								AppPaths.getInstance(appContext).getGraphicsDir());
					}
				}

				String tags = cursor.getString(tagsColumn);

				if (!AppUtils.isBlank(tags)) {
					tagView.setText(tags);
					tagView.setVisibility(View.VISIBLE);
				} else {
					tagView.setVisibility(View.GONE);
				}

				// Optional items show the optional layout outside edit mode; the booking button
				// appears only when a booking URL exists, and onClick reads that URL from the
				// holder.
				if (!isEditMode && cursor.getInt(optionalColumn) == 1) {
					isOptionalLayout.setVisibility(View.VISIBLE);
					bookingUrl = cursor.getString(bookingUrlColumn);
					bookOptionalButton.setVisibility(AppUtils.isBlank(bookingUrl) ? View.GONE : View.VISIBLE);
				} else {
					isOptionalLayout.setVisibility(View.GONE);
				}

				// Order in view, read by the click path to find the POI and to compute the updated
				// position.
				position = cursor.getInt(orderColumn);
			}

			@Override
			public final void onClick(final View v) {
				if (!isEditMode) {
					if (v.getId() == R.id.book_optional_btn) {
						AndroidUtils.openLink(bookingUrl, ((BaseMtripActivity) getActivity()), -1, true);
					} else if (v.getId() == R.id.rateItBtn) {
						PoiReviewDialog.show(getChildFragmentManager(), id);
					} else if (getItemViewType() != 10) {

						if (id != -2 && id >= 0) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(final Void... params) {
									try {
										final TripHost tripDay = getParentTripFragment();
										final Trip trip = tripDay.getTrip();

										trip.currentDay = dayNumber;
										trip.currentPeriod = dayPeriod;
										Trip.updateCurrentPosition(trip.currentDay, trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());

										// editable and tripId come from the holder's expanded flag
										// and order: expanded rows, and rows whose order is not 1,
										// use getPoiIdForOrder, while order 1 when not expanded
										// uses getLastStartingPointId.
										editable = !expanded;

										if (expanded || position != 1) {
											tripId = getPoiIdForOrder(position);

										} else {
											tripId = getLastStartingPointId();
										}
									} catch (Exception e) {
										AndroidUtils.reportException(e, false);
									}
									return null;
								}

								@Override
								protected final void onPostExecute(final Void result) {
									super.onPostExecute(result);

									if (!isActivityFinishing()) {
										// isPremium is true inside this branch, so the position
										// passed is one less than the stored order, e.g. order 3
										// becomes 2; otherwise the switch dialog opens with the
										// subject id and row index.
										if (isPremium) {
											onItemUpdate(id, dayOffset, position - (isPremium ? 1 : 0));
										} else {

											TripSwitchDialog.show(getChildFragmentManager(), dayOffset, id, "", rowIndex);
										}
									}
								}
							}.execute();
						}
					}
				}
			}
		}

		/**
		 * Binds POI visit rows (type 1): thumbnail, title, category, start time, reservation and
		 * room details, location text, a walking estimate and, in edit mode, controls that depend
		 * on the creator.
		 */
		final class PoiViewHolder extends TripPagerFragment.DayViewHolder {

			private final View     deleteButton;
			private final View     contentLayout;
			private final int      shadowColor;

			public TextView        timeView;
			public TextView        titleView;
			public TextView        categoryView;
			public TextView        cityAreaView;
			public PositionImageView pictureThumbPIV;
			public ViewGroup       thumbLayout;
			public TextView        startTimeView;
			public View            walkIcon;
			public View            startTimeLayout;
			public TextView        commentView;
			public TextView        tagView;
			public String          bookingUrl;
			public View            visitedView;

			public View            optionalLayout;
			public View            bookOptionalButton;

			public PoiViewHolder(final View itemView) {
				super(itemView);
				visitedView = itemView.findViewById(R.id.visitedPoiTV);

				thumbLayout = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
				timeView = (TextView) itemView.findViewById(R.id.poiTimeTV);
				titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
				categoryView = (TextView) itemView.findViewById(R.id.poiCategoryTV);
				cityAreaView = (TextView) itemView.findViewById(R.id.cityAreaTV);
				startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);
				pictureThumbPIV = (PositionImageView) itemView.findViewById(R.id.pictureThumbPIV);
				walkIcon = itemView.findViewById(R.id.walkIV);
				commentView = (TextView) itemView.findViewById(R.id.commentTV);
				startTimeLayout = itemView.findViewById(R.id.startTimeLL);
				itemView.setOnClickListener(this);

				commentView.setText(null);
				commentView.setVisibility(View.GONE);
				this.tagView = (TextView) itemView.findViewById(R.id.tagTV);

				optionalLayout = itemView.findViewById(R.id.is_optional_ll);
				bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);
				bookOptionalButton.setOnClickListener(this);

				deleteButton = itemView.findViewById(R.id.deleteVisitBtn);
				deleteButton.setOnClickListener(this);

				contentLayout = itemView.findViewById(R.id.contentLayoutLL);
				shadowColor = AndroidUtils.getColorCompat(TripTravelFragment.this.getContext(), R.color.shadow_light_light2);

			}

			public final void bindData(final Cursor cursor) {
				// Clears any shadow left by an earlier bind, since only the non-creator edit-mode
				// case below sets it.
				contentLayout.setBackgroundColor(0);

				rowIndex = cursor.getInt(positionColumn);
				// INVISIBLE rather than GONE keeps the row's layout the same whether or not the
				// visit is marked.
				visitedView.setVisibility(cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.INVISIBLE);
				dayOffset = cursor.getInt(subjectIdColumn);
				double latitude = cursor.getDouble(latitudeColumn);
				double longitude = cursor.getDouble(longitudeColumn);
				// selected records whether this row has valid coordinates and gates the walking
				// estimate below.
				selected = MapUtils.isValidCoordinate(latitude, longitude);

				id = cursor.getInt(idColumn);
				dayNumber = cursor.getInt(dayNumberColumn);
				dayPeriod = cursor.getInt(periodTypeColumn);
				thumbLayout.setVisibility(View.VISIBLE);

				boolean isStartingPoint = cursor.getInt(startingPointColumn) == 1;
				expanded = isStartingPoint;

				pictureThumbPIV.roundedClip = false;

				int position2 = cursor.getInt(orderColumn);
				// Starting points get the "J" default glyph in the mtrip font; other rows show
				// their symbol in the subjects font.
				if (isStartingPoint) {
					pictureThumbPIV.defaultText = "J";

					pictureThumbPIV.setTypeface(FontCache.getMtripFont(getActivity().getApplicationContext()));
				} else {
					pictureThumbPIV.defaultText = cursor.getString(symbolColumn);

					pictureThumbPIV.setTypeface(FontCache.getMtripSubjectsFont(getActivity().getApplicationContext()));
				}
				final String path = cursor.getString(pictureColumn);
				ImageLoader.load(pictureThumbPIV, path, cursor.getInt(pictureIdColumn));
				if (isEditMode || cursor.getInt(optionalColumn) != 1) {
					optionalLayout.setVisibility(View.GONE);
				} else {
					optionalLayout.setVisibility(View.VISIBLE);
					bookingUrl = cursor.getString(bookingUrlColumn);
					bookOptionalButton.setVisibility(AppUtils.isBlank(bookingUrl) ? View.GONE : View.VISIBLE);
				}
				titleView.setText(cursor.getString(nameColumn));
				categoryView.setText(cursor.getString(categoryNameColumn));

				String startTime = cursor.getString(startTimeColumn);

				boolean isNullorBlank = AppUtils.isBlank(startTime);
				if (isNullorBlank) {
					startTimeLayout.setVisibility(View.GONE);
				} else {
					startTimeLayout.setVisibility(View.VISIBLE);

					startTimeView.setText(startTime);
				}

				if (isStartingPoint) {
					commentView.setText(null);
					commentView.setVisibility(View.GONE);
					tagView.setVisibility(View.GONE);
				} else {
					// Builds HTML from a tinted reservation label and code, then a tinted room
					// type label and value, then the comments, each part separated by <br>; e.g.
					// reservation AB12, room Double and comment Late gives label AB12<br>label
					// Double<br>Late.
					String commentText = "";
					String reservation = cursor.getString(reservationColumn);
					if (!AppUtils.isBlank(reservation)) {
						commentText = WebViewHelper.colorText(getString(R.string.Reservation___tow_points_), subjectKey) + " " + reservation;
					}

					String roomType = cursor.getString(roomTypeColumn);
					if (!AppUtils.isBlank(roomType)) {
						if (!AppUtils.isBlank(commentText)) {
							commentText += "<br>";
						}
						commentText += WebViewHelper.colorText(getString(R.string.Room_type_tow_points_), subjectKey) + " " + roomType;
					}

					if (!AppUtils.isBlank(commentText)) {
						commentText += "<br>";
					}

					commentText += cursor.getString(commentsColumn);

					if (AppUtils.isBlank(commentText)) {
						commentView.setText(null);
						commentView.setVisibility(View.GONE);
					} else {
						commentView.setVisibility(View.VISIBLE);
						commentView.setText(AndroidUtils.htmlToSpanned(commentText));
					}

					String tags = cursor.getString(tagsColumn);

					if (!AppUtils.isBlank(tags)) {
						tagView.setText(tags);
						tagView.setVisibility(View.VISIBLE);
					} else {
						tagView.setVisibility(View.GONE);
					}
				}

				// showRating puts municipality first with city area as fallback; otherwise city
				// area comes first. The view is hidden only when both are blank.
				if (showRating) {
					String municipality = AppUtils.emptyIfNull(cursor.getString(municipalityColumn));
					cityAreaView.setText(municipality);

					if (AppUtils.isBlank(municipality)) {
						municipality = AppUtils.emptyIfNull(cursor.getString(cityAreaColumn));
						cityAreaView.setText(municipality);
						if (AppUtils.isBlank(municipality)) {
							cityAreaView.setVisibility(View.GONE);
						}
					}
				} else {

					String cityArea = AppUtils.emptyIfNull(cursor.getString(cityAreaColumn));
					cityAreaView.setText(cityArea);
					if (AppUtils.isBlank(cityArea)) {
						cityArea = AppUtils.emptyIfNull(cursor.getString(municipalityColumn));
						cityAreaView.setText(cityArea);
						if (AppUtils.isBlank(cityArea)) {
							cityAreaView.setVisibility(View.GONE);
						}
					}
				}

				position = position2;
				timeView.setText("");
				walkIcon.setVisibility(View.INVISIBLE);
				// Compares this row's coordinates with the coordinate getLatLngForPosition returns
				// for its order, skipping zero coordinates; the meter distance passes through
				// MapUtils.pixelScale and formatMinutesDuration, and non-blank text is shown as "
				// ~" plus the text, with the walk icon.
				org.mapsforge.geo.GeoCoordinate position3 = getLatLngForPosition(position2);
				if (position3 != null && selected && position3.getLatitude() != 0 && position3.getLongitude() != 0) {
					double meterDistance = position3.distanceTo(latitude, longitude);

					int second = (int) MapUtils.pixelScale(meterDistance);

					String formatMinutesDuration = AndroidUtils.formatMinutesDuration(second, getActivity().getApplicationContext(), selected);

					boolean isNullOrBlank = AppUtils.isBlank(formatMinutesDuration);
					if (!isNullOrBlank) {
						timeView.setText(String.format(" ~%s", formatMinutesDuration));
						walkIcon.setVisibility(isNullOrBlank ? View.GONE : View.VISIBLE);
					}
				}

				// The title is re-enabled first; in edit mode, creators get the delete button,
				// while other users see a disabled title on the shadow background.
				titleView.setEnabled(true);
				if (isEditMode) {
					boolean isCreator = TripVisit.matchesCreator(viewMode, cursor);
					if (isCreator) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						titleView.setEnabled(isCreator);
						contentLayout.setBackgroundColor(shadowColor);
						deleteButton.setVisibility(View.GONE);
					}
				} else {
					deleteButton.setVisibility(View.GONE);
				}
			}

			@Override
			public final String toString() {
				if (titleView != null) {
					return titleView.getText().toString();
				}
				return super.toString();
			}

			@Override
			public final void onClick(final View v) {
				try {
					if (v.getId() == R.id.deleteVisitBtn) {
						removeVisit(id, dayPeriod, false);
					} else if (!isEditMode) {
						if (v.getId() == R.id.book_optional_btn) {
							AndroidUtils.openLink(bookingUrl, ((BaseMtripActivity) getActivity()), -1, true);
							return;
						}
						if (id != -2 && id >= 0) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(final Void... params) {
									try {
										final TripHost tripDay = getParentTripFragment();
										final Trip trip = tripDay.getTrip();

										trip.currentDay = dayNumber;
										trip.currentPeriod = dayPeriod;
										Trip.updateCurrentPosition(trip.currentDay, trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());

										editable = !expanded;

										if (expanded || position != 1) {
											tripId = getPoiIdForOrder(position);

										} else {
											tripId = getLastStartingPointId();
										}

									} catch (Exception e) {
										AndroidUtils.reportException(e, false);
									}
									return null;
								}

								@Override
								protected final void onPostExecute(final Void result) {
									super.onPostExecute(result);

									if (!isActivityFinishing()) {

										getContext();
										SettingsManager.isDevBuild();

										TripSwitchDialog.show(getChildFragmentManager(), dayOffset, id, "", rowIndex);
									}
								}
							}.execute();
						}
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

			}
		}

		/**
		 * Holder for free-text rows (type 4); onBindViewHolder fills both views.
		 */
		final class FreeTextViewHolder extends RecyclerView.ViewHolder {
			public TextView	descriptionTV;
			public TextView	tagTV;

			public FreeTextViewHolder(final View itemView) {
				super(itemView);
				descriptionTV = (TextView) itemView.findViewById(R.id.descriptionTV);
				tagTV = (TextView) itemView.findViewById(R.id.tagTV);
			}
		}
	}

	/**
	 * Lists an activity's related POIs; each entry is a "##"-joined string of exactly six parts.
	 * Part 0 becomes the POI id, 1 the subject text, 2 the title and 4 the extra value; parts 3
	 * and 5 are not read here.
	 */
	final class TravelRowAdapter extends ArrayAdapter<String> {
		private TravelRowAdapter(final List<String> data) {
			super(getActivity().getApplicationContext(), R.layout.trip_activity_fragment_travel_row, data);
		}

		TripTravelFragment fragment() {
			return TripTravelFragment.this;
		}

		@Override
		public final View getView(final int position, View row, final ViewGroup parent) {
			PoiDetailFragment3.ViewHolder holder = null;
			// Rows are inflated once and reused through the tag; the click listener is attached
			// only at inflation and keeps the same holder, whose fields each bind rewrites.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.trip_activity_fragment_travel_row, parent, false);
				holder = new PoiDetailFragment3.ViewHolder(row);
				row.setTag(holder);
				row.setOnClickListener(new TravelRowClickListener(this, holder));
			} else {
				holder = (PoiDetailFragment3.ViewHolder) row.getTag();
			}

			String poiData = getItem(position);
			String[] poiArray = poiData.split("##");

			// Entries with another part count leave the holder's earlier values, so a reused row
			// keeps its old text; a non-numeric id or extra throws NumberFormatException.
			if (poiArray != null && poiArray.length == 6) {
				holder.poiId = Integer.valueOf(poiArray[0]);
				holder.position = position;
				holder.extra = Integer.valueOf(poiArray[4]);
				holder.titleView.setText(poiArray[2]);
				holder.subjectView.setText(poiArray[1]);
			}

			return row;
		}

	}

	/**
	 * Holds one picture of an activity's picture list, together with the ids PictureTravelAdapter
	 * parses from its entry.
	 */
	final class PictureViewHolder extends RecyclerView.ViewHolder {
		private final PositionImageView	picView;

		public int			tripId;
		public int			position;
		public int			poiId;

		public PictureViewHolder(final View itemView, final int total) {
			super(itemView);
			picView = (PositionImageView) itemView.findViewById(R.id.userPic);
			ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
			// Pictures are a third of the screen tall; a lone picture spans the full width, while
			// several leave a margin on each side, e.g. 1080px wide with a 48px margin gives
			// 984px. The width is fixed from the count at inflation time.
			layoutParams.height = screenInfo.height / 3;
			if (total == 1) {
				layoutParams.width = screenInfo.width;
			} else {
				layoutParams.width = screenInfo.width - (getResources().getDimensionPixelSize(R.dimen.dip_margin_left_nav) * 2);
			}
		}
	}

	/**
	 * Adapter for an activity's pictures; each entry is a "##"-joined string of exactly five
	 * parts: trip id, image path, POI id, URL auth value and image id. Entries with another part
	 * count leave the row unchanged.
	 */
	final class PictureTravelAdapter extends ArrayAdapter<String> {
		private final int	typeOne		= 1;
		private final int	typeTwo		= 2;
		private final int	typeThree	= 3;
		private final int	typeFour	= 4;

		private PictureTravelAdapter(final List<String> data) {
			super(getActivity().getApplicationContext(), R.layout.trip_activity_fragment_picture_travel_row, data);
		}

		@Override
		public final View getView(final int position, View row, final ViewGroup parent) {
			PictureViewHolder holder = null;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.trip_activity_fragment_picture_travel_row, parent, false);
				holder = new PictureViewHolder(row, getCount());
				row.setTag(holder);
				row.setOnClickListener(new PictureClickListener(this, holder));
			} else {
				holder = (PictureViewHolder) row.getTag();
			}
			String hotelData = getItem(position);
			if (hotelData != null) {
				String[] splitItem = hotelData.split("##");

				if (splitItem != null && splitItem.length == 5) {
					holder.tripId = Integer.valueOf(splitItem[0]);
					holder.poiId = Integer.valueOf(splitItem[2]);
					holder.position = position;

					final String path = splitItem[1];
					final int imageId = Integer.valueOf(splitItem[4]);
					final String urlAuth = AppUtils.emptyIfNull(splitItem[3]);
					ImageLoader.load(holder.picView, path, imageId, urlAuth);

				}
			}

			return row;
		}

	}

	/**
	 * Binds one accommodation row or the placeholder. Column indexes are looked up on every
	 * bindData call, since bindAccommodationView creates a new holder for each bind.
	 */
	final class AccommodationViewHolder extends TripPagerFragment.DayViewHolder {

		private final View         specifyAccoLayout;
		private final View         accommodationLayout;
		private final View         rateItButton;
		private final View         deleteButton;

		private final View         contentLayout;
		private final int          shadowColor;

		public TextView            timeView;
		public TextView            titleView;
		public TextView            categoryView;
		public TextView            cityAreaView;
		public PositionImageView   thumbView;
		public ViewGroup           thumbLayout;
		public TextView            startTimeView;
		public View                walkIcon;
		public View                startTimeLayout;
		public TextView            commentView;
		public TextView            tagView;
		public View                visitedView;

		/**
		 * When true, municipality is shown in preference to city area; otherwise city area comes
		 * first.
		 */
		protected boolean          reverseOrder;

		/**
		 * Indexes found by name at the start of bindData; Cursor.getColumnIndex gives -1 for a
		 * name the cursor lacks.
		 */
		protected int              idColumn;
		protected int              tripIdColumn;
		protected int              nameColumn;
		int                        commentsColumn;
		int                        reservationColumn;
		int                        roomTypeColumn;
		protected int              pictureIdColumn;
		int                        typeColumn;
		protected int              symbolColumn;
		protected int              subjectIdColumn;
		protected int              visitedColumn;
		protected int              latitudeColumn;
		protected int              longitudeColumn;
		protected int              cityAreaColumn;
		protected int              municipalityColumn;
		int                        optionalColumn;
		int                        bookingUrlColumn;
		protected int              pictureColumn;
		protected int              categoryNameColumn;
		protected int              orderInPeriodColumn;
		protected int              startingPointColumn;
		protected int              positionColumn;
		protected int              dayNumberColumn;
		protected int              periodTypeColumn;
		protected int              orderColumn;
		protected int              hasPoiColumn;
		protected int              startTimeColumn;
		protected int              separatorColumn;

		int                        descriptionColumn;

		int                        durationColumn;
		int                        shareIdColumn;
		int                        tagsColumn;

		int                        categorySymbolColumn;
		int                        travelTypeColumn;

		int                        skuColumn;
		int                        dsIdColumn;
		protected int              reviewableColumn;

		public AccommodationViewHolder(final View itemView) {
			super(itemView);
			specifyAccoLayout = itemView.findViewById(R.id.specify_acco_layout);
			accommodationLayout = itemView.findViewById(R.id.accommodation_layout);
			specifyAccoLayout.setVisibility(View.GONE);

			visitedView = itemView.findViewById(R.id.visitedPoiTV);

			thumbLayout = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
			timeView = (TextView) itemView.findViewById(R.id.poiTimeTV);
			titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
			categoryView = (TextView) itemView.findViewById(R.id.poiCategoryTV);
			cityAreaView = (TextView) itemView.findViewById(R.id.cityAreaTV);
			startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);
			thumbView = (PositionImageView) itemView.findViewById(R.id.pictureThumbPIV);
			walkIcon = itemView.findViewById(R.id.walkIV);
			commentView = (TextView) itemView.findViewById(R.id.commentTV);
			startTimeLayout = itemView.findViewById(R.id.startTimeLL);
			itemView.setOnClickListener(this);

			commentView.setText(null);
			commentView.setVisibility(View.GONE);
			this.tagView = (TextView) itemView.findViewById(R.id.tagTV);

			rateItButton = itemView.findViewById(R.id.rateItBtn);
			rateItButton.setVisibility(View.GONE);
			rateItButton.setOnClickListener(this);

			timeView.setVisibility(View.GONE);
			walkIcon.setVisibility(View.GONE);

			deleteButton = itemView.findViewById(R.id.deleteVisitBtn);
			deleteButton.setOnClickListener(this);

			contentLayout = itemView.findViewById(R.id.contentLayoutLL);
			shadowColor = AndroidUtils.getColorCompat(TripTravelFragment.this.getContext(), R.color.shadow_light_light2);

		}

		@Override
		public final String toString() {
			if (titleView != null) {
				return titleView.getText().toString();
			}
			return super.toString();
		}

		public final boolean bindData(final Cursor cursor) {
			boolean show = false;
			// Lookups are skipped for a null cursor or a finishing activity; for a null cursor the
			// getInt below then throws, which bindAccommodationView reports and turns into false.
			if (cursor != null && !isActivityFinishing()) {
				typeColumn = cursor.getColumnIndex("ZTYPE");
				descriptionColumn = cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML");
				durationColumn = cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION");
				categorySymbolColumn = cursor.getColumnIndex("ZCATEGORY_ZSYMBOL");
				shareIdColumn = cursor.getColumnIndex("ZA_ZIDSHARE");
				commentsColumn = cursor.getColumnIndex("ZVISIT_ZCOMMENTS");
				tagsColumn = cursor.getColumnIndex("ZVISIT_ZTAGS");
				reservationColumn = cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE");
				roomTypeColumn = cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM");
				travelTypeColumn = cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE");
				skuColumn = cursor.getColumnIndex("ZGUIDE_SKU");

				idColumn = cursor.getColumnIndex("_id");
				tripIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
				nameColumn = cursor.getColumnIndex("ZA_ZNAME");
				pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
				categoryNameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
				dayNumberColumn = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
				periodTypeColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");

				orderColumn = cursor.getColumnIndex("ZVISIT_ORDER_IN_VIEW");
				latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
				longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
				positionColumn = cursor.getColumnIndex("ZVIS_ZPOSITION");
				orderInPeriodColumn = cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD");
				startingPointColumn = cursor.getColumnIndex("ZPOI_IS_STARTING_POINT");
				separatorColumn = cursor.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW");
				hasPoiColumn = cursor.getColumnIndex("HAS_POI_ITEM");
				cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
				subjectIdColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
				symbolColumn = cursor.getColumnIndex("ZSYMBOL");
				visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
				startTimeColumn = cursor.getColumnIndex("ZVISIT_ZSTART_TIME");
				municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
				pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
				reviewableColumn = cursor.getColumnIndex("ZA_REVIEWABLE");
				optionalColumn = cursor.getColumnIndex("ZVISIT_ZISOPTIONEL");
				bookingUrlColumn = cursor.getColumnIndex("ZVISIT_ZBOOKING_URL");
				dsIdColumn = cursor.getColumnIndex("ZDS_ZIDM");
			}

			id = cursor.getInt(idColumn);
			// Id -8 is the placeholder onMenuItemSelected adds when the day has no accommodation;
			// it shows the specify layout instead of the details.
			if (id == -8) {
				specifyAccoLayout.setVisibility(View.VISIBLE);
				accommodationLayout.setVisibility(View.GONE);
				show = true;
			} else {
				specifyAccoLayout.setVisibility(View.GONE);
				accommodationLayout.setVisibility(View.VISIBLE);

				int isReviewable = cursor.getInt(reviewableColumn);
				boolean isReviewableBoolean;

				isReviewableBoolean = isReviewable == 1;

				rateItButton.setVisibility(isEditMode || !isReviewableBoolean ? View.GONE : View.VISIBLE);
				rowIndex = cursor.getInt(positionColumn);
				// Unlike PoiViewHolder, the visited mark is GONE rather than INVISIBLE when the
				// place is not visited.
				visitedView.setVisibility(cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.GONE);
				dayOffset = cursor.getInt(subjectIdColumn);
				double latitude = cursor.getDouble(latitudeColumn);
				double longitude = cursor.getDouble(longitudeColumn);
				selected = MapUtils.isValidCoordinate(latitude, longitude);

				dayNumber = cursor.getInt(dayNumberColumn);
				dayPeriod = cursor.getInt(periodTypeColumn);
				thumbLayout.setVisibility(View.VISIBLE);

				boolean isStartingPoint = cursor.getInt(startingPointColumn) == 1;
				expanded = isStartingPoint;

				thumbView.roundedClip = false;

				int position2 = cursor.getInt(orderColumn);

				thumbView.defaultText = cursor.getString(symbolColumn);

				Context appContext;
				appContext = getActivity().getApplicationContext();
				thumbView.setTypeface(FontCache.getMtripSubjectsFont(appContext));
				// Starting points and rows without a symbol fall back to the "J" glyph in the
				// mtrip font.
				if (isStartingPoint || AppUtils.isBlank(thumbView.defaultText)) {
					thumbView.defaultText = "J";

					thumbView.setTypeface(FontCache.getMtripFont(appContext));
				}

				final String pic = cursor.getString(pictureColumn);
				ImageLoader.load(thumbView, pic, cursor.getInt(pictureIdColumn));
				titleView.setText(cursor.getString(nameColumn));

				// The category line is hidden for accommodation-typed rows and for items without a
				// positive share id.
				if ("accommodation".equalsIgnoreCase(cursor.getString(typeColumn)) || cursor.getInt(shareIdColumn) <= 0) {
					categoryView.setVisibility(View.GONE);
				} else {
					categoryView.setText(cursor.getString(categoryNameColumn));
				}

				String startTime = cursor.getString(startTimeColumn);

				boolean isNullorBlank = AppUtils.isBlank(startTime);
				if (isNullorBlank) {
					startTimeLayout.setVisibility(View.GONE);
				} else {
					startTimeLayout.setVisibility(View.VISIBLE);

					startTimeView.setText(startTime);
				}

				if (isStartingPoint) {
					commentView.setText(null);
					commentView.setVisibility(View.GONE);
					tagView.setVisibility(View.GONE);
				} else {
					String commentText = "";
					String reservation = cursor.getString(reservationColumn);
					if (!AppUtils.isBlank(reservation)) {
						commentText = WebViewHelper.colorText(getString(R.string.Reservation___tow_points_), subjectKey) + " " + reservation;
					}

					String roomType = cursor.getString(roomTypeColumn);
					if (!AppUtils.isBlank(roomType)) {
						if (!AppUtils.isBlank(commentText)) {
							commentText += "<br>";
						}
						commentText += WebViewHelper.colorText(getString(R.string.Room_type_tow_points_), subjectKey) + " " + roomType;
					}

					if (!AppUtils.isBlank(commentText)) {
						commentText += "<br>";
					}

					commentText += cursor.getString(commentsColumn);

					if (AppUtils.isBlank(commentText)) {
						commentView.setText(null);
						commentView.setVisibility(View.GONE);
					} else {
						commentView.setVisibility(View.VISIBLE);
						commentView.setText(AndroidUtils.htmlToSpanned(commentText));
					}

					String tags = cursor.getString(tagsColumn);

					if (!AppUtils.isBlank(tags)) {
						tagView.setText(tags);
						tagView.setVisibility(View.VISIBLE);
					} else {
						tagView.setVisibility(View.GONE);
					}
				}

				if (reverseOrder) {
					String municipality = AppUtils.emptyIfNull(cursor.getString(municipalityColumn));
					if (AppUtils.isBlank(municipality)) {
						municipality = AppUtils.emptyIfNull(cursor.getString(cityAreaColumn));
						if (AppUtils.isBlank(municipality)) {
							cityAreaView.setVisibility(View.GONE);
						} else {
							cityAreaView.setText(municipality);
						}
					} else {
						cityAreaView.setText(municipality);
					}
				} else {
					String cityArea = AppUtils.emptyIfNull(cursor.getString(cityAreaColumn));
					if (AppUtils.isBlank(cityArea)) {
						cityArea = AppUtils.emptyIfNull(cursor.getString(municipalityColumn));
						if (AppUtils.isBlank(cityArea)) {
							cityAreaView.setVisibility(View.GONE);
						} else {
							cityAreaView.setText(cityArea);
						}
					} else {
						cityAreaView.setText(cityArea);
					}
				}

				position = position2;

				titleView.setEnabled(true);
				if (isEditMode) {
					boolean isCreator = TripVisit.matchesCreator(viewMode, cursor);

					if (isCreator) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						titleView.setEnabled(isCreator);
						contentLayout.setBackgroundColor(shadowColor);
						deleteButton.setVisibility(View.GONE);
					}
				} else {
					deleteButton.setVisibility(View.GONE);
				}
				show = true;
			}
			// True whenever the method reaches its end, for both the placeholder and a real row.
			return show;
		}

		@Override
		public final void onClick(final View v) {
			try {
				if (v.getId() == R.id.deleteVisitBtn) {
					removeVisit(id, dayPeriod, false);
				} else if (!isEditMode) {
					if (v.getId() == R.id.rateItBtn) {
						PoiReviewDialog.show(getChildFragmentManager(), id);
					} else if (id != -2) {
						if (id == -8) {
							getParentTripFragment().showTripDatePicker();
							PlaceListDialog.showPlaces(getChildFragmentManager());
						} else if (id >= 0) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(final Void... params) {
									try {
										final TripHost tripDay = getParentTripFragment();
										final Trip trip = tripDay.getTrip();

										trip.currentDay = dayNumber;
										trip.currentPeriod = dayPeriod;
										Trip.updateCurrentPosition(trip.currentDay, trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());

									} catch (Exception e) {
										AndroidUtils.reportException(e, false);
									}
									return null;
								}

								@Override
								protected final void onPostExecute(final Void result) {
									super.onPostExecute(result);

									if (!isActivityFinishing()) {
										onItemUpdate(id, dayOffset, rowIndex);
									}
								}
							}.execute();
						}
					}
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}

		}
	}
}
