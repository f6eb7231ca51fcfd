/*
 * Shows one trip day's visits in a list with sticky headers, loaded by LoadCursorsTask, which runs
 * the subclass's loadCursors in the background and feeds createAdapter and bindAccommodationView
 * on the main thread. After each list load, a second task reads the selected guides and decides
 * whether the boom menu is shown, and with four or five buttons. Menu taps and clicks go to
 * onMenuItemSelected, which marks the first guide as selected in the background before it opens a
 * dialog or screen. Dialog callbacks and refresh either rerun LoadCursorsTask or ask the TripHost
 * from getParentTripFragment to reload the trip. Calls must come in lifecycle order: onCreate
 * reads the arguments, onViewCreated binds the views, onActivityCreated starts the first load, and
 * onDestroy releases the list.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.GuideLauncher;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.model.travel.TravelInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.DayPart;
import com.velbevik.types.ListType;
import com.velbevik.types.RouteType;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ItemStore;
import com.velbevik.view.adapter.decorator.FloatingHeaderDecoration;
import com.velbevik.view.adapter.decorator.ItemDecorationProvider;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyCursorAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateRangeDialog;
import com.velbevik.view.fragment.poidetail.Refreshable;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.switchdialog.ClearVisitsDialog;
import com.velbevik.view.trip.switchdialog.PoiVisitedDialog;
import com.velbevik.view.trip.switchdialog.SetPeriodDialog;
import com.velbevik.view.trip.switchdialog.TripSwitchDialog;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.b.l;

/**
 * Base fragment listing the visits of one trip day.
 */

public abstract class BaseTripListFragment extends BaseMtripFragment implements View.OnClickListener,
		DateRangeDialog.OnDateRangeSetListener, AddDialog.DialogCallback, AddPoiDialog.PoiDialogListener,
		AlertDialogFragment.AlertDialogListener, BaseDialogFragment.SyncDialogCallback, Refreshable,
		DestinationPickerDialog.SelectionListener, ArticleInfo, TripSwitchDialog.TripListCallback, com.nightonke.boommenu.e {

	/**
	 * Passed unchanged to Navigator.showRouteDialog in showBookingOptions; it stays false unless a
	 * subclass changes it.
	 */
	protected boolean editable = false;
	/**
	 * Read from the "num" argument, or 1 when there are no arguments; the loader passes dayNumber
	 * + 1, so an argument of 0 loads day 1.
	 */
	protected int dayNumber;
	/**
	 * Read from the "isEditMode" argument; when true, the guide lookup returns early and the boom
	 * menu stays hidden.
	 */
	protected boolean isEditMode = false;
	protected String subjectKey;

	/**
	 * Each load needs a new instance, because an AsyncTask runs only once; that is why every
	 * reload below calls new LoadCursorsTask().execute().
	 */
	private final class LoadCursorsTask extends AsyncTask<Void, Void, Cursor[]> {

		@Override
		protected final Cursor[] doInBackground(Void... params) {
			return loadCursorsInBackground();
		}

		private Cursor[] loadCursorsInBackground() {
			getClass().getName();
			new Diagnostics();
			// Converts the stored day index to the day number that loadCursors expects, e.g.
			// dayNumber 2 queries day 3.
			final int day = dayNumber + 1;
			try {
				return loadCursors(day);
			} catch (Exception e) {
				// Any query failure is reported with false as the second flag and turned into a
				// null result instead of crashing the background thread.
				AndroidUtils.reportException(e, false);
				return null;
			}
		}

		@Override
		protected final void onPostExecute(Cursor[] result) {
			super.onPostExecute(result);

			// The result arrives on the main thread; onDestroy sets recyclerView to null, so a
			// load that finishes after the view is gone stops here.
			final boolean isFinishing = isActivityFinishing();

			if (isFinishing || recyclerView == null) {
				return;
			}

			try {
				// Index 0 of the loadCursors result is the list cursor, and index 1 is the
				// accommodation footer cursor; each load installs a new adapter rather than
				// swapping the cursor.
				final TripCursorAdapter adapter = createAdapter(result[0]);
				recyclerView.setAdapter(adapter);

				FloatingHeaderDecoration decoration = new FloatingHeaderDecoration(adapter, getResources().getDimension(
						R.dimen.edge_lenght), 783);
				recyclerView.removeItemDecoration(decoration);
				// Inserted at index 0, ahead of the bottom-spacing decoration added in
				// onViewCreated.
				recyclerView.addItemDecoration(decoration, 0);

				final String locationKey = getLocation();
				// A saved scroll position is stored in preferences under the getLocation key; only
				// a positive value is restored, and the key is then removed so it applies to one
				// load only.
				final int position = helper.getIntValue(locationKey);
				if (position > 0) {
					recyclerView.setSelection(position);
					helper.removeKey(locationKey);
				}

				// footer
				if (result[1] != null && result[1].moveToFirst()) {
					// The footer shows only when the second cursor has a first row and the
					// subclass reports that it bound it; a null or empty cursor hides it.
					if (bindAccommodationView(footerView, result[1])) {
						footerView.setVisibility(View.VISIBLE);
					} else {
						footerView.setVisibility(View.GONE);
					}
				} else {
					footerView.setVisibility(View.GONE);
				}

				// Runs only after the list is set up, and decides whether the boom menu appears
				// and which buttons it gets.
				new AsyncTask<Void, Void, TravelInfo>() {
					@Override
					protected TravelInfo doInBackground(Void... params) {

						TravelInfo info = null;

						try {
							info = DestinationQueries.loadSelectedGuides(getDatabase());
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
						}
						return info;
					}

					@Override
					protected void onPostExecute(final TravelInfo result) {
						super.onPostExecute(result);

						if (isActivityFinishing() || result == null) {
							return;
						}

						// Cached for onMenuItemSelected, which reads guideList, canLoadGuide and
						// guideType from it when a button is tapped.
						travelInfo = result;
						String multiProvidersIds = travelInfo.guideList;
						boolean allowAddForUsers = result.fetched;

						// Always hidden first; only the branches below can show it again, so an
						// early return leaves it hidden.
						if (boomMenu != null) {
							boomMenu.setVisibility(View.GONE);
						}

						// When the guides were not fetched, or the day is in edit mode, no menu is
						// offered.
						if (!allowAddForUsers || isEditMode) {
							return;
						}

						// guides are separated by "_#_", the fields of one guide by "---###---"
						boolean hasRealCity = false;
						String[] cityKeys;

						cityKeys = AppUtils.isBlank(multiProvidersIds) ? null : multiProvidersIds.split("_#_");

						// Stops at the first guide whose first field is neither blank nor
						// "ghost_city"; e.g. "ghost_city---###---x_#_abc---###---y" gives the keys
						// "ghost_city" and "abc", so hasRealCity becomes true on the second entry.
						for (int i = 0; cityKeys != null && i < cityKeys.length && !hasRealCity; i++) {
							String cityKey = cityKeys[i].split("---###---")[0];
							hasRealCity = !AppUtils.isBlank(cityKey) && !"ghost_city".equalsIgnoreCase(cityKey);
						}

						final Trip trip = getParentTripFragment().getTrip();

						// The menu needs at least one real city; a list that is blank, or equal to
						// "ghost_city" as a whole, hides it.
						if (hasRealCity && allowAddForUsers && !"ghost_city".equalsIgnoreCase(multiProvidersIds)
								&& !AppUtils.isBlank(multiProvidersIds)) {
							// First five-button case: the voice setting is on and the trip label
							// is "default_new" or empty.
							if (trip != null && SettingsManager.fromContext(getActivity().getApplicationContext()).voiceEnabled
									&& ("default_new".equalsIgnoreCase(trip.label) || AndroidUtils.isEmptyText(trip.label))) {
								boomMenu.setVisibility(View.VISIBLE);
								boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_5_1);
								boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_5_3);
								setupBoomMenu(allowAddForUsers);
							} else if (SettingsManager.fromContext(getActivity().getApplicationContext()).voiceEnabled
									&& (trip == null || travelInfo == null || !travelInfo.canLoadGuide)
									&& (trip == null || !"organized_trip".equalsIgnoreCase(trip.label))
									&& (trip == null || !"organized_trip_2".equalsIgnoreCase(trip.label))
									&& (trip == null || !"default_new".equalsIgnoreCase(trip.label))) {
								boomMenu.setVisibility(View.VISIBLE);
								boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_5_1);
								boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_5_3);
								setupBoomMenu(allowAddForUsers);
							} else {
								boomMenu.setVisibility(View.VISIBLE);
								boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_4_1);
								boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_4_2);
								boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_4_1);
								boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_4_2);
								setupBoomMenu(false);
							}
						} else {
							boomMenu.setVisibility(View.GONE);
						}
					}
				}.execute();
			} catch (Exception e) {
				// Any failure while binding is reported, with isFinishing passed as the flag.
				AndroidUtils.reportException(e, isFinishing);
			}
		}
	}

	/**
	 * Called on the main thread with the list cursor from loadCursors; the adapter returned
	 * becomes the list's adapter.
	 */
	protected abstract TripCursorAdapter createAdapter(Cursor cursor);

	/**
	 * Returns whether the footer should be visible; the cursor passed in has already been moved to
	 * its first row.
	 */
	protected abstract boolean bindAccommodationView(View footerView, Cursor cursor);

	@Override
	public void onClick(View v) {
		// Click events and boom-menu taps share one handler, keyed by the view or button id.
		if (v == null) {
			return;
		}
		onMenuItemSelected(v.getId());
	}

	@Override
	public final void a(com.nightonke.boommenu.b.a_2 button) {
		onMenuItemSelected(button.getId());
	}

	@Override
	public final void onDestinationSelected(final int clickedButtonId, final String cityKey, boolean shouldDownloadSilently, final int month,
			final int timestamp, int guideType, int position, String guidDescription) {

		// The language for the chosen city is set on the calling thread before the background work
		// starts.
		AppSettings.setCategoryLanguage(cityKey, getActivity().getApplicationContext());

		// Marks the guide as selected, reloads the settings and builds the download state in the
		// background; the main thread then starts a download or runs the action of
		// clickedButtonId.
		new AsyncTask<Void, Void, DownloadItem>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected DownloadItem doInBackground(Void... params) {
				return loadDownloadItem();
			}

			private DownloadItem loadDownloadItem() {

				DownloadItem downloadItem = null;

				try {
					GuideQueries.markSelected(cityKey, getDatabase());
					SettingsManager.getInstance(getActivity().getApplicationContext()).loadSettings(
							getActivity().getApplicationContext());
					downloadItem = OfflineDataManager.buildDownloadStatus(getActivity().getApplicationContext(), cityKey, false, month,
							false, false, true);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				return downloadItem;
			}

			@Override
			protected void onPostExecute(final DownloadItem downloadItem) {
				super.onPostExecute(downloadItem);

				final boolean isFinishing = isActivityFinishing();

				try {
					if (isFinishing) {
						return;
					}

					if (downloadItem == null) {
						OfflineDataManager.startDownload((BaseMtripActivity) getActivity(), downloadItem.sku, isFinishing, month,
								isFinishing);
						return;
					}

					// A required guide that is not yet downloaded only starts the download; the
					// requested action does not run.
					if (!downloadItem.isDownloaded() && downloadItem.isRequired()) {
						OfflineDataManager.startDownload((BaseMtripActivity) getActivity(), downloadItem.sku, isFinishing, month,
								isFinishing);
						return;
					}

					runFollowUpTask(downloadItem, isFinishing);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
			}

			// An optional guide that is not downloaded still starts its download, and then the
			// requested action runs anyway.
			private void runFollowUpTask(final DownloadItem downloadItem, final boolean isFinishing) {
				if (!downloadItem.isDownloaded()) {
					OfflineDataManager.startDownload((BaseMtripActivity) getActivity(), downloadItem.sku, isFinishing, month,
							isFinishing);
				}

				// Genius opens the trip genius screen for a result, Smart Order opens the trip
				// switch screen, and setPeriodITV or any other id shows SetPeriodDialog.
				switch (clickedButtonId) {
				case R.id.genius:
					Navigator.openTripGeniusForResult(BaseTripListFragment.this);
					break;
				case R.string.Smart_Order:
					Navigator.openTripActivitySwitch(getActivity());
					break;
				case R.id.setPeriodITV:
					SetPeriodDialog.show(getChildFragmentManager());
					break;
				default:
					SetPeriodDialog.show(getChildFragmentManager());
					break;
				}
			}
		}.execute();
	}

	@Override
	public final void onItemUpdate(int position, int timestamp, int type) {
		// Passes the three values on to the subclass's updateItem in the same order.
		updateItem(position, timestamp, type);
	}

	@Override
	public final void toggleVisited(final int poiId) {

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return toggleFavorite();
			}

			private Boolean toggleFavorite() {
				try {
					// Here "visible" holds whether the POI is already marked visited, so false
					// means the visit is saved as visited.
					final boolean visible = getDatabase().isVisitedOnActiveTrip(poiId);
					if (!visible) {
						getDatabase().saveVisit(true, poiId, getParentTripFragment().getTrip().dbId);
						return true;
					} else {
						getDatabase().saveVisit(false, poiId, getParentTripFragment().getTrip().dbId);
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				// Reached when a visit is unmarked or the save failed, so no dialog opens in
				// either case.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				if (result) {
					PoiVisitedDialog.open(getChildFragmentManager(), poiId);
				}

				getParentTripFragment().reloadTrip();
			}
		}.execute();
	}

	/**
	 * Looks for the host in the parent fragment first, then in the activity, and returns null when
	 * neither implements TripHost.
	 */
	public final TripHost getParentTripFragment() {
		TripHost tripFragment = null;

		if (getParentFragment() instanceof TripHost) {
			tripFragment = (TripHost) getParentFragment();
		} else if (getActivity() instanceof TripHost) {
			tripFragment = (TripHost) getActivity();
		}

		return tripFragment;
	}

	@Override
	public final String getAddress() {
		String name = TripActivity.class.getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public final String getLocation() {
		String name = TripActivity.class.getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getAppNameLower();
	}

	/**
	 * Called through onItemUpdate with its arguments in the same order.
	 */
	protected abstract void updateItem(int itemPosition, int poiId, int position);

	/**
	 * Runs on a background thread with the 1-based day and must return at least two cursors: the
	 * list at index 0 and the footer at index 1, which may be null.
	 */
	protected abstract Cursor[] loadCursors(final int day);

	@Override
	public final void showReviews(int poiId) {
		PoiReviewListDialog.show(getChildFragmentManager(), poiId, false);
	}

	@Override
	public final void showBookingOptions(final int poiId) {

		((BaseMtripActivity) getActivity()).getApplicationContext();
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				return loadSubjectId();
			}

			private Integer loadSubjectId() {
				Integer subjectId = null;

				try {
					subjectId = PointOfInterest.getPoiSubjectId(tripId, (TripDao) getDatabase());
				} catch (Exception ignorable) {}

				return subjectId;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				final boolean isFinishing = isActivityFinishing();

				if (!isFinishing && result != null) {
					// The second flag is true only when tripId is positive.
					Navigator.showRouteDialog(poiId, tripId, result, getActivity(), editable, tripId > 0, ListType.TRIP,
							getChildFragmentManager());
				}
			}
		}.execute();
	}

	/**
	 * Starts at -1, so the lookup above uses -1 and the route dialog gets false for tripId > 0
	 * until tripId holds a positive value.
	 */
	int tripId = -1;

	/**
	 * Does nothing when the activity is finishing or there is no host or no trip; otherwise it
	 * removes the visit in the background and always reloads the list afterwards.
	 */
	public final void removeVisit(final int visitId, final int position, final boolean isNotify) {
		final boolean isFinishing = isActivityFinishing();

		if (isFinishing) {
			return;
		}

		final TripHost parent = getParentTripFragment();

		if (parent == null) {
			return;
		}

		final Trip trip = parent.getTrip();

		if (trip == null) {
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return removeFromTrip();
			}

			private Boolean removeFromTrip() {
				try {
					TripDao db = getDatabase();
					// The position argument is checked as a period type; onDialogPositive passes
					// the trip's current period, and an accommodation period removes every
					// accommodation visit of the trip.
					if (PeriodTypeQueries.isAccommodationPeriodType(db, position)) {
						return TripVisit.removeAccommodationVisits(getParentTripFragment().getTrip().dbId, db);
					}

					// Any other visit is removed from the trip's current day.
					int day = trip.currentDay;
					return TripVisit.removeVisit(visitId, day, position, true, true, getParentTripFragment().getTrip().dbId, true,
							(ItemStore) getActivity(), db);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// The notice is shown only when the caller asked for it and the removal succeeded;
				// the list reloads in both branches.
				if (isNotify && result) {
					TripUtils.showNoticeResource(getActivity(), R.string.Removed_from_your_itinerary);
					new LoadCursorsTask().execute();
				} else {
					new LoadCursorsTask().execute();
				}
			}
		}.execute();
	}

	/**
	 * Sticky-header cursor adapter over the visits of the day.
	 */
	abstract class TripCursorAdapter extends StickyCursorAdapter implements ItemDecorationProvider {

		/**
		 * The column indexes below are filled by bindColumns for each cursor the adapter receives;
		 * getColumnIndex gives -1 for a column the query lacks.
		 */
		protected int pictureColumn;
		protected int ratingColumn;
		protected int cityAreaColumn;
		protected int categoryNameColumn;
		protected int orderColumn;
		protected int positionColumn;
		protected int nameColumn;
		protected int pictureIdColumn;
		protected int latitudeColumn;
		protected int longitudeColumn;
		protected int dayNumberColumn;
		protected int idColumn;
		protected int mtripIdColumn;
		protected int subjectIdColumn;
		protected int periodTypeColumn;
		protected int orderInPeriodColumn;
		protected int startingPointColumn;
		protected int separatorColumn;
		protected int hasPoiColumn;
		protected int symbolColumn;
		protected int municipalityColumn;
		protected int visitedColumn;
		protected int startTimeColumn;
		protected int reviewableColumn;

		/**
		 * Read once from the notificationsEnabled setting when the adapter is built.
		 */
		protected boolean showRating;

		public TripCursorAdapter(final Cursor c) {
			super(c);
			// The columns are bound before any row is read, since every lookup below depends on
			// these indexes.
			bindColumns(c);

			Context appcontext = getActivity().getApplicationContext();
			showRating = SettingsManager.fromContext(appcontext).notificationsEnabled;
		}

		/**
		 * Scans from the last row back to the first and returns the id of the last row flagged as
		 * a starting point, or -1 when there are fewer than two rows or no such row; e.g. flags
		 * 0,1,0,1 give the id of row 3.
		 */
		public final int getLastStartingPointId() {
			final Cursor cursor = getCursor();

			if (cursor.getCount() < 2) {
				return -1;
			}

			// The scan moves the shared cursor, so its position is saved here and put back
			// afterwards.
			saveCursorPosition();
			int orderWithoutDayPart = -1;
			for (int position = getItemCount() - 1; position >= 0; position--) {
				boolean cursorIsOK = cursor.moveToPosition(position);
				if (cursorIsOK && cursor.getInt(startingPointColumn) == 1) {
					orderWithoutDayPart = cursor.getInt(idColumn);
					break;
				}
			}

			restoreCursorPosition();

			return orderWithoutDayPart;
		}

		protected void bindColumns(final Cursor c) {
			// With a null cursor, or while the activity finishes, the indexes keep their previous
			// values.
			if (c == null || isActivityFinishing()) {
				return;
			}

			// The names must match the aliases in the subclass's query; the indexes are positional
			// and change with the query.
			idColumn = c.getColumnIndex("_id");
			mtripIdColumn = c.getColumnIndex("ZA_ZIDMTRIP");
			ratingColumn = c.getColumnIndex("ZA_ZRATING");
			nameColumn = c.getColumnIndex("ZA_ZNAME");
			pictureColumn = c.getColumnIndex("ZA_ZPICTURE");
			categoryNameColumn = c.getColumnIndex("ZCATEGORY_ZNAME");
			dayNumberColumn = c.getColumnIndex("ZVISIT_ZDAYNUMBER");
			periodTypeColumn = c.getColumnIndex("ZVISIT_ZPERIODTYPE");
			orderColumn = c.getColumnIndex("ZVISIT_ORDER_IN_VIEW");
			latitudeColumn = c.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = c.getColumnIndex("ZA_ZLONGITUDE");
			positionColumn = c.getColumnIndex("ZVIS_ZPOSITION");
			orderInPeriodColumn = c.getColumnIndex("ZVISIT_ZORDERINPERIOD");
			startingPointColumn = c.getColumnIndex("ZPOI_IS_STARTING_POINT");
			separatorColumn = c.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW");
			hasPoiColumn = c.getColumnIndex("HAS_POI_ITEM");
			cityAreaColumn = c.getColumnIndex("ZCITYAREA_ZNAME");
			subjectIdColumn = c.getColumnIndex("ZSUBJECT_ZIDMTRIP");
			symbolColumn = c.getColumnIndex("ZSYMBOL");
			visitedColumn = c.getColumnIndex("ZPOIVISIT_ZVISITED");
			startTimeColumn = c.getColumnIndex("ZVISIT_ZSTART_TIME");
			municipalityColumn = c.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureIdColumn = c.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
			reviewableColumn = c.getColumnIndex("ZA_REVIEWABLE");
		}

		@Override
		public final Cursor swapCursor(Cursor newCursor) {
			// The indexes are updated before the new cursor is installed, so they never point into
			// the wrong cursor.
			bindColumns(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public final long getSectionKey(int headerPosition) {

			Cursor cursor = (Cursor) getItem(headerPosition);

			if (cursor == null) {
				return -1;
			}

			return cursor.getInt(periodTypeColumn);
		}

		final class HeaderViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;

			public HeaderViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.separatorLL);
			}

			/**
			 * A holder may be recycled, so the title is hidden first; it is shown only for rows
			 * with a POI, outside DayPart.DAY, whose name is not blank, and its text is
			 * upper-cased.
			 */
			public final void bind(Cursor cursor) {
				titleView.setVisibility(View.GONE);

				final int hasPoi = cursor.getInt(hasPoiColumn);
				final int periodType = cursor.getInt(periodTypeColumn);
				if (hasPoi == 0 || periodType == DayPart.DAY.id) {
					return;
				}

				String title = cursor.getString(nameColumn);
				if (!AppUtils.isBlank(title)) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(title.toUpperCase());
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
			return new HeaderViewHolder(getInflater().inflate(R.layout.trip_activity_header_row_with_edge, parent, false));
		}

		@Override
		public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			((HeaderViewHolder) viewHolder).bind((Cursor) getItem(position));
		}

		@Override
		public final boolean hasHeaders() {
			return true;
		}

		@Override
		public final boolean isHeader(int itemPosition) {
			// View type 0 marks a header row; any other type is a normal item.
			int viewType = getItemViewType(itemPosition);
			return viewType == 0;
		}

		@Override
		public final int getPositionInSection(int itemPosition) {
			// Each position is its own index within its section; getSectionIndex below maps
			// positions the same way.
			return itemPosition;
		}

		@Override
		public final long getSectionKeyAt(int itemPosition) {
			Cursor cursor = (Cursor) getItem(itemPosition);

			if (cursor == null) {
				return -1;
			}

			return cursor.getInt(periodTypeColumn);
		}

		/**
		 * Gives the coordinates of the row that comes before a given order value: null for 0, the
		 * last starting point with an id of 0 or more for 1, and otherwise the nearest earlier row
		 * with an id of 0 or more.
		 */
		public final org.mapsforge.geo.GeoCoordinate getLatLngForPosition(int position) {

			final Cursor cursor;
			org.mapsforge.geo.GeoCoordinate coordinate = null;

			if (position == 0) {
				// day part is reserved!
				return null;
			} else if (position == 1) {
				// the starting point (e.g. accommodation) comes last in the list
				cursor = getCursor();

				if (cursor.getCount() < 2) {
					return null;
				}

				saveCursorPosition();
				for (int pos = getItemCount() - 1; pos >= 0; pos--) {
					boolean cursorIsOK = cursor.moveToPosition(pos);
					if (cursorIsOK && cursor.getInt(startingPointColumn) == 1 && cursor.getInt(idColumn) >= 0) {
						coordinate = new org.mapsforge.geo.GeoCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
						break;
					}
				}

				restoreCursorPosition();
				return coordinate;
			}

			cursor = getCursor();
			saveCursorPosition();
			int orderWithoutDayPartId = -1;
			cursor.moveToPosition(-1);
			final int count = getItemCount();
			for (int pos = 0; pos <= (count); pos++) {
				cursor.moveToPosition(pos);
				// The search stops at the first row whose order equals the requested position.
				if (cursor.getInt(orderColumn) == position) {
					// step back to the previous row that has a valid id
					while ((pos - 1) >= 0 && pos < cursor.getCount()) {
						cursor.moveToPosition(--pos);
						orderWithoutDayPartId = cursor.getInt(idColumn);
						if (orderWithoutDayPartId >= 0) {
							break;
						}
					}

					if (orderWithoutDayPartId >= 0) {
						coordinate = new org.mapsforge.geo.GeoCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
					}

					break;
				}
			}

			restoreCursorPosition();
			return coordinate;
		}

		/**
		 * Shared by saveCursorPosition and restoreCursorPosition; each method that moves the
		 * cursor saves it first and restores it before returning.
		 */
		private int savedPosition;

		private void saveCursorPosition() {
			savedPosition = getCursor().getPosition();
		}

		private void restoreCursorPosition() {

			// A saved position before the first row or past the last is not restored, so the
			// cursor stays where the scan left it.
			if (savedPosition < 0 || savedPosition >= getItemCount()) {
				return;
			}

			getCursor().moveToPosition(savedPosition);
		}

		/**
		 * @param position
		 * @return id of the row preceding the given order, or -1 if there is none
		 */
		protected final int getPoiIdForOrder(int position) {

			int orderWithoutDayPartId = -1;

			if (position == 0) {
				// day part is reserved!
				return -1;
			} else if (position == 1) {
				return getLastStartingPointId();
			}

			final Cursor cursor = getCursor();
			saveCursorPosition();

			cursor.moveToPosition(-1);
			final int count = getItemCount();
			for (int pos = 0; pos <= (count); pos++) {
				cursor.moveToPosition(pos);
				if (cursor.getInt(orderColumn) == position) {
					// step back to the previous row that has a valid id
					do {
						// Stops stepping back at the first row or past the end; the id last read
						// is returned as it is.
						if ((pos - 1) < 0 || pos >= cursor.getCount()) {
							break;
						}
						cursor.moveToPosition(--pos);
						orderWithoutDayPartId = cursor.getInt(idColumn);
					} while (orderWithoutDayPartId < 0);

					break;
				}
			}

			restoreCursorPosition();

			return orderWithoutDayPartId;
		}

		@Override
		public final int getSpanCount() {
			// Every row takes the full width, with one column.
			return 1;
		}

		@Override
		public final int getSectionIndex(int position) {
			return position;
		}
	}

	@Override
	public final void onPoiSaved(int poiId, boolean isDeleted) {
		// A deletion reloads the whole trip through the host, or just this list when there is no
		// host; a saved POI reloads only the list.
		if (isDeleted) {
			TripHost parent = getParentTripFragment();
			if (parent != null) {
				parent.reloadTrip();
			} else {
				new LoadCursorsTask().execute();
			}
		} else {
			new LoadCursorsTask().execute();
		}
	}

	@Override
	public final void onDialogDismiss() {
		new LoadCursorsTask().execute();
	}

	@Override
	public final void onPoiDeleted() {
		// Handled as a deletion with no POI id.
		onPoiSaved(-1, true);
	}

	@Override
	public final void onAddPoi() {
		new LoadCursorsTask().execute();
	}

	protected LayoutInflater inflater;

	public final LayoutInflater getInflater() {
		// Created on first use from the activity; onDestroy clears it.
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		return inflater;
	}

	@Override
	public void onDialogAction(int id, int value) {
		// For id 1042 the value is the new period: the trip period is updated in the background,
		// and then ClearVisitsDialog is shown.
		if (id == 1042) {
			final int period = value;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Trip trip = getParentTripFragment().getTrip();
						Trip.updatePeriod(period, trip.dbId, trip.shareId, getDatabase());
					} catch (Exception e) {
						AndroidUtils.reportException(e, false);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					ClearVisitsDialog.show(getChildFragmentManager());
				}
			}.execute();
			return;
		}

		if (id == 1041) {
			// For id 1041 the value selects the target; 904320 and 12111112 both open the city
			// map, and any subject lookup opens something only when it returns a positive id.
			switch (value) {
			case 12111111: {
				int subjectId = Trip.findActiveSubjectId(getDatabase());
				if (subjectId > 0) {
					GuideLauncher.openGuide(subjectId, getActivity());
				}
				return;
			}
			case 904320:
			case 12111112: {
				int subjectId = Trip.findActiveSubjectId(getDatabase());
				if (subjectId > 0) {
					Navigator.openCityMap(subjectId, getActivity());
				}
				return;
			}
			case 12111113:
				GuideLauncher.openGuideOptions(900001, getActivity(), true, ActionType.ADD_TO_MY_TRIP_FROM_FAVORITE);
				return;
			default:
				// Any other value is passed on as the guide id, with the favorite action type only
				// for 900001.
				GuideLauncher.openGuideOptions(value, getActivity(), true,
						value == 900001 ? ActionType.ADD_TO_MY_TRIP_FROM_FAVORITE : ActionType.ADD_TO_MY_TRIP);
				return;
			}
		}

		if (id == 1043240) {
			// For id 1043240 the value 12111112 opens AddDialog, 12111113 opens the favorites
			// options, and any other value opens guide options with the ACCOMODATION action type.
			switch (value) {
			case 12111112:
				AddDialog.show(getChildFragmentManager(), 900000);
				return;
			case 12111113:
				GuideLauncher.openGuideOptions(900001, getActivity(), true, ActionType.ADD_TO_MY_TRIP_FROM_FAVORITE);
				return;
			default:
				GuideLauncher.openGuideOptions(value, getActivity(), true, ActionType.ACCOMODATION);
				return;
			}
		}
	}

	@Override
	public final void onExtraAction(final int poiId, int stringIdOfQuestion, boolean isInPacking) {
		// The list passes -1 as the first argument, together with the POI and the question
		// resource.
		Navigator.showAddPoiDialog(-1, poiId, stringIdOfQuestion, R.string.Private_Place, getChildFragmentManager(), isInPacking);
	}

	@Override
	public final void onDialogPositive(final int dialogId, String text, Object argumentData) {

		// Both answers to the owner question open the same add dialog with 900000.
		if (dialogId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			Navigator.showAddDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
		} else if (dialogId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__) {
			final boolean isBlank = AppUtils.isBlank(text);
			if (isBlank) {
				return;
			}

			// The dialog text carries the visit id; blank text is ignored, and non-numeric text
			// would throw NumberFormatException here.
			final int visitId = Integer.valueOf(text);

			// A positive id removes the visit, passing the trip's current period as the position
			// that removeVisit checks; zero or negative ids only reload the list.
			if (visitId > 0) {
				final boolean isFinishing = isActivityFinishing();
				if (isFinishing) {
					return;
				}

				final TripHost trip = getParentTripFragment();
				if (trip != null) {
					final Trip t = trip.getTrip();
					if (t != null) {
						removeVisit(visitId, t.currentPeriod, true);
					}
				}
				return;
			}

			new LoadCursorsTask().execute();
		}
	}

	@Override
	public final void onDialogNegative(int dialogId, String text, Object argumentData) {
		// The owner question opens the add dialog here too; dialog 38 carries a POI id in its text
		// and opens its review list with the flag false.
		if (dialogId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			Navigator.showAddDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
		} else if (dialogId == 38) {
			final boolean isNegative = false;
			final boolean isEmpty = AppUtils.isBlank(text);
			if (isEmpty) {
				return;
			}

			final int poiId = Integer.valueOf(text);
			PoiReviewListDialog.show(getChildFragmentManager(), poiId, isNegative);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 30 and 3030 reload the trip whatever the result code; 645 needs RESULT_OK
		// and data.
		if (requestCode == 30 || requestCode == 3030) {
			final TripHost parentTripFragment = getParentTripFragment();
			parentTripFragment.reloadTrip();
		} else if (resultCode == Activity.RESULT_OK && requestCode == 645) {
			if (data == null) {
				return;
			}

			// A missing coordinate extra defaults to -500.0, which lies outside the valid latitude
			// and longitude ranges.
			org.mapsforge.geo.GeoCoordinate startingPoint = new org.mapsforge.geo.GeoCoordinate(data.getDoubleExtra("start_lat", -500.0),
					data.getDoubleExtra("start_lon", -500.0));

			// The route ends at the POI id stored in preferences and starts at the returned
			// coordinates.
			int poiId = AppPreferences.getEndPoiId(getActivity().getApplicationContext());
			Navigator.openRouteTo(poiId, startingPoint, RouteType.ROUTAGE, getActivity());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extra = getArguments();

		// Without arguments the day index is 1 and edit mode is off.
		dayNumber = (extra != null ? extra.getInt("num") : 1);
		isEditMode = (extra != null ? extra.getBoolean("isEditMode") : false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain the bmb, footerAccommodation and recyclerViewList views that
		// onViewCreated looks up.
		View layout = inflater.inflate(R.layout.trip_item_fixed_acco, container, false);
		return layout;
	}

	protected StickyListHeadersRecyclerGridView recyclerView;
	BoomMenuButton boomMenu;
	protected View footerView;
	TravelInfo travelInfo;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		boomMenu = (BoomMenuButton) view.findViewById(R.id.bmb);
		if (!AndroidUtils.isKitKatOrNewer()) {
			boomMenu.setFrames(40);
		}
		// The menu starts hidden and is shown only by the guide lookup that follows a list load.
		boomMenu.setVisibility(View.GONE);
		boomMenu.setOnBoomListener(this);
		footerView = view.findViewById(R.id.footerAccommodation);
		footerView.setVisibility(View.GONE);

		recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.setupSpeedyList(recyclerView, getActivity().getApplicationContext(), true, 2);

		// bottom spacing, larger below the last item while the boom menu is shown
		Resources r = getResources();
		// Converts 70 dp to pixels for the display, as the bottom space under the last item when
		// the menu is visible.
		final int heightForBoomMenu = AndroidUtils.toPixels(70, r.getDisplayMetrics());
		final int offset = (int) r.getDimension(R.dimen.dip_margin_left_nav);

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);

				final int itemCount = state.getItemCount();
				final int position = parent.getChildAdapterPosition(view);

				// Only the last item gets the larger gap, e.g. with 10 items position 9 gets
				// heightForBoomMenu, and every other item gets the standard margin.
				boolean condition = itemCount > 0 && position == itemCount - 1;
				if (condition && boomMenu != null && boomMenu.getVisibility() == View.VISIBLE) {
					outRect.bottom = heightForBoomMenu;
				} else {
					outRect.bottom = offset;
				}
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				getParentTripFragment();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppPreferences helper = this.helper;
		String name = TripActivity.class.getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		// Removes the "id_poi_key_of_br_" preference key, built from the same class name and app
		// name, before the first load.
		helper.removeKey("id_poi_key_of_br_" + name + "_" + AppSettings.getAppNameLower());

		// The first list load starts here, once the activity exists, because the task and the
		// adapter read from getActivity().
		new LoadCursorsTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing these fields lets the null checks in LoadCursorsTask and the menu code skip
		// work that finishes after destruction.
		inflater = null;
		if (recyclerView != null) {
			recyclerView.release();
		}
		recyclerView = null;
		boomMenu = null;
	}

	@Override
	public final void onDateRangeSet(int year, int start, int end) {
		// Starts the sync for the chosen year and range, then reloads the trip without waiting for
		// the sync.
		UiHelper.runSyncTask((BaseMtripActivity) getActivity(), year, start, end);
		getParentTripFragment().reloadTrip();
	}

	/**
	 * The buttons are added in a fixed order: Add, Genius only when allowAddForUsers is true,
	 * Settings, Smart Order and Edit, which makes five or four buttons.
	 */
	private void setupBoomMenu(boolean allowAddForUsers) {
		Context applicationContext = getActivity().getApplicationContext();
		Typeface typeface = FontCache.getRobotoCondensedBold(applicationContext);
		int normalColor = AndroidUtils.getColorCompat(applicationContext, R.color.mainColor);
		int pressedColor = AndroidUtils.getColorCompat(applicationContext, R.color.mainColor_pressed);

		boomMenu.b();
		buildShapeButton(typeface, normalColor, pressedColor, R.id.setPeriodITV, ":", R.string.Add);

		if (allowAddForUsers) {
			buildShapeButton(typeface, normalColor, pressedColor, R.id.genius, "[", R.string.Genius);
		}

		// Settings uses the plain id 18, which onMenuItemSelected checks directly.
		buildShapeButton(typeface, normalColor, pressedColor, 18, "1", R.string.Settings);
		buildShapeButton(typeface, normalColor, pressedColor, R.string.Smart_Order, "E", R.string.Smart_Order);
		buildShapeButton(typeface, normalColor, pressedColor, R.string.Edit, getString(R.string.edit_icon), R.string.Edit);
	}

	/**
	 * The resourceId values passed here (setPeriodITV, genius, 18, Smart_Order, Edit) are the same
	 * ids that onMenuItemSelected tests.
	 */
	private void buildShapeButton(Typeface typeface, int normalColor, int pressedColor, int resourceId, String text, int stringId) {
		l.a_2 fillButton = (l.a_2) ((l.a_2) new l.a_2().a(text)
				.a(typeface)
				.c(normalColor)
				.d(pressedColor)
				.e(stringId))
				.b(resourceId);
		boomMenu.a(fillButton.b());
	}

	@Override
	public final void refresh() {
		// Reloads only this day's list, not the whole trip.
		new LoadCursorsTask().execute();
	}

	@Override
	public final String getCaption() {
		// No caption or subtitle is supplied for this list.
		return null;
	}

	@Override
	public final String getSubtitle() {
		return null;
	}

	@Override
	public final void onItemChanged(int position) {}

	@Override
	public final ArticleInfo getArticleInfo() {
		// The fragment serves as its own article info, through the getAddress and getLocation
		// keys.
		return this;
	}

	private void hideBoomMenu() {
		if (boomMenu != null) {
			boomMenu.setVisibility(View.GONE);
		}

		// Switches the host banner into edit mode; a host must be found here.
		TripHost h = getParentTripFragment();
		h.setBannerEditMode(true);
	}

	private void onMenuItemSelected(final int id) {
		// Edit is handled at once on the main thread; every other id first runs the guide
		// selection below.
		if (R.string.Edit == id) {
			hideBoomMenu();
			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return applyCityKey();
			}

			private Void applyCityKey() {
				String cityKey = null;

				try {
					// Without loaded guide info nothing is selected, but the action below still
					// runs.
					if (travelInfo == null || travelInfo.guideList == null) {
						return null;
					}

					String allCities;
					// Takes the first guide entry and splits it into fields; e.g.
					// "abc---###---x_#_def" gives the entry "abc---###---x" and the key "abc".
					allCities = travelInfo != null ? travelInfo.guideList.split("_#_")[0] : null;
					String[] destinationData = allCities.split("---###---");
					// Only an entry with exactly DestinationQueries.retryCount fields is used; any
					// other shape leaves the selection unchanged.
					if (destinationData.length != DestinationQueries.retryCount) {
						return null;
					}
					cityKey = destinationData[0];

					Context appContext = getActivity().getApplicationContext();
					AppSettings.setCategoryLanguage(cityKey, appContext);
					GuideQueries.markSelected(cityKey, getDatabase());
					SettingsManager.getInstance(appContext).loadSettings(appContext);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				final boolean isFinishing = isActivityFinishing();
				if (isFinishing) {
					return;
				}

				try {
					// Settings opens the trip settings screen.
					if (id == 18) {
						Navigator.openTripSettings(getActivity());
						return;
					} else if (id == R.id.genius) {
						// When guides can be loaded, Genius first asks for a destination, and
						// onDestinationSelected later opens the genius screen; otherwise it opens
						// directly.
						final boolean canLoadGuide = travelInfo != null && travelInfo.canLoadGuide;
						if (canLoadGuide) {
							String countrySuggestions = travelInfo != null ? travelInfo.guideList : null;
							DestinationPickerDialog.showDialog(getChildFragmentManager(), countrySuggestions, -1, -1, id,
									travelInfo.guideType);
						} else {
							Navigator.openTripGeniusForResult(BaseTripListFragment.this);
						}

						return;
					} else if (id == R.id.setPeriodITV) {
						// Add follows the same rule, showing the destination picker or
						// SetPeriodDialog directly.
						final boolean isOnTheFly = travelInfo != null && travelInfo.canLoadGuide;
						if (isOnTheFly) {
							String countrySuggestions = travelInfo != null ? travelInfo.guideList : null;
							DestinationPickerDialog.showDialog(getChildFragmentManager(), countrySuggestions, -1, -1, id,
									travelInfo.guideType);
						} else {
							SetPeriodDialog.show(getChildFragmentManager());
						}

						return;
					} else if (id == R.string.Smart_Order) {
						Navigator.openTripActivitySwitch(getActivity());
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, isFinishing);
				}
			}
		}.execute();
	}

}
