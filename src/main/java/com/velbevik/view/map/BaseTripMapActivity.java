/*
 * Shows one day of the active trip as a horizontally paging gallery of rows over a map, and keeps
 * the gallery, the map markers and stored browse preferences in step. Itinerary cursors come from
 * one loader factory under three ids: id 0 (from loadTrip) only binds the gallery, id 3 (from day
 * changes and visit removal) rebinds the gallery and starts id 4, and id 4 hands its cursor to the
 * map fragment. Paging the gallery places a marker for the selected row and may center the map,
 * guarded by the ignoreNextPageChange and isPageChanging flags. Tapping a row saves day, period,
 * zoom and selection on a background thread before opening the switch dialog.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.ListType;
import com.velbevik.types.RouteType;
import com.velbevik.core.ItineraryCursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.calendar.CalendarPickerFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.menu.DateMenu.DateChangeListener;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.switchdialog.PoiVisitedDialog;
import com.velbevik.view.trip.switchdialog.TripSwitchDialog;
import com.velbevik.view.trip.switchdialog.TripSwitchDialog.TripListCallback;
import org.mapsforge.geo.GeoCoordinate;

/**
 * Base map activity showing the visits of the trip in a gallery.
 * 
 * @param <T>
 *            the map fragment type
 */
public abstract class BaseTripMapActivity<T extends BaseMapFragment> extends
		BaseMapViewActivity<T> implements LoaderManager.LoaderCallbacks, DateChangeListener,
		BaseMapFragment.MapEventListener, TripListCallback {

	/** The gallery. */
	protected BannerGallery gallery;

	/**
	 * Zoom level read from preferences under zoomKey() in initServices, or -1 when none was
	 * stored; the key is removed right after reading.
	 */
	protected int savedPosition;

	/** Set to true when page changing. */
	protected boolean isPageChanging = false;

	/** The ignore next page change. */
	boolean ignoreNextPageChange = true;

	/** The selected poi id. */
	int selectedPoiId = -1;

	/** The trip. */
	protected Trip trip;

	/**
	 * Obtained from the system service in initServices and used by the adapter's newView; cleared
	 * in onDestroy.
	 */
	private LayoutInflater inflater;

	/** The initialized. */
	protected boolean initialized;

	/** The current poi. */
	protected PointOfInterest currentVisit;

	/** The selected position. */
	protected int selectedPosition;

	/**
	 * Taken from the darkModeEnabled setting in initServices.
	 */
	protected boolean showPoiList;

	/**
	 * Copied from trip.currentDay each time the loader runs, on the loader's background thread.
	 */
	int currentDay = 0;

	/**
	 * Calendar fragment found in initViews; reloadTrip reads the selected day from it whenever a
	 * trip is loaded.
	 */
	private CalendarPickerFragment dateFragment;

	/** Indicates if the first item of the gallery was selected. */
	private boolean isFirstDay;

	/** Desired row width. */
	private int rowWidth;

	/**
	 * Holds the value from AppPreferences.getUserId, set in initServices; bindView passes it to
	 * TripVisit.matchesCreator to compute isWalkable.
	 */
	private int screenWidth;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Every loader id arrives here; the result is cast to a Cursor and dispatched by id in
		// onCursorLoaded.
		onCursorLoaded(loader, (Cursor) data);
	}

	/**
	 * Update trip day number and reload trip.
	 * 
	 * @param dayNumber
	 *            the new selected day
	 */
	@Override
	public final void onDaySelected(int dayNumber) {
		// The dayNumber argument is not read; reloadTrip takes the day from the calendar fragment
		// instead. Nothing happens before the map fragment exists.
		if (mapFragment == null) {
			return;
		}
		reloadTrip();
	}

	/**
	 * Update trip day number and reload trip.
	 * 
	 * @param dayNumber
	 *            the new selected day
	 */
	@Override
	public final void onNextDay(int dayNumber) {
		// Same path as onDaySelected: the day comes from the calendar fragment inside reloadTrip.
		if (mapFragment == null) {
			return;
		}
		reloadTrip();
	}

	/**
	 * Update trip day number and reload trip.
	 * 
	 * @param dayNumber
	 *            the new selected day
	 */
	@Override
	public final void onPreviousDay(int dayNumber) {
		// Same path as onDaySelected: the day comes from the calendar fragment inside reloadTrip.
		if (mapFragment == null) {
			return;
		}
		reloadTrip();
	}

	/**
	 * Zoom key.
	 * 
	 * @return the string
	 */
	public final String zoomKey() {
		// Keyed by the activity class name, so each activity type keeps its own saved zoom;
		// written when a row is tapped and consumed once in initServices.
		return "id_poi_zoom_key_of_br_" + this.getActivityClass().getName();
	}

	@Override
	public void handleBackPressed() {
		try {
			// Clears every key written by a row tap so a later start begins without a selection.
			// If trip is null, trip.hasVisits() throws and the catch falls back to the guide
			// screen.
			preferences.removeKeys(getPoiKeyOfBrowse(), zoomKey(),
					getAddress(), getCurrentSelectionKey(), getLocation());
			if (trip.hasVisits()) {
				Navigator.startGuideActivity(this);
			} else {
				Navigator.openMyTrip(this, TripDao.getInstance(this.getApplicationContext()));
			}
		} catch (Exception e) {
			Navigator.startGuideActivity(this);
		}
	}

	@Override
	public final void handleEvent(int eventId, String data, Object extras) {
		// Only the visit-deletion confirmation with a non-blank poi id is handled here; every
		// other event goes to the superclass. Integer.valueOf throws NumberFormatException for
		// non-numeric data, which is not caught.
		if (eventId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__
				&& !AppUtils.isBlank(data)) {
			int poiId = Integer.valueOf(data);
			if (poiId > 0) {
				// Day and period come from the trip, whose period saveSelection sets to the tapped
				// row's period.
				int period = trip.currentPeriod;
				int day = trip.currentDay;
				final TripDao dao = TripDao.getInstance(this
						.getApplicationContext());

				boolean success = false;
				// For an accommodation period all accommodation visits of the trip are removed
				// instead of the single poi; currentVisit is then replaced by the default hotel,
				// and if there is none the old object's poiId is set to -8 before the field
				// becomes null.
				if (PeriodTypeQueries
						.isAccommodationPeriodType(dao, period)) {
					success = TripVisit
							.removeAccommodationVisits(trip.dbId, dao);
					if (success) {
						PointOfInterest hotel = PointOfInterest
								.loadDefault(dao);
						if (hotel == null && currentVisit != null) {
							currentVisit.poiId = -8;
						}
						currentVisit = hotel;
					}
				} else {
					success = TripVisit.removeVisit(poiId, day,
							period, true, true, trip.dbId, true, this, dao);
				}
				if (success) {
					TripUtils.showNoticeResource(this,
							R.string.Removed_from_your_itinerary);
					// Restarting loader 3 rebinds the gallery and, through onCursorLoaded, also
					// refreshes the map via loader 4.
					Bundle b = new Bundle();
					b.putBoolean("facebook-session", true);
					getSupportLoaderManager().restartLoader(3, b, this);
				}
			}
			return;
		}
		super.handleEvent(eventId, data, extras);
	}

	/**
	 * The picked year, month and day are forwarded unchanged to the activity dialog.
	 */
	public final void onDateSelected(int year, int month, int dayOfMonth) {
		ActivityDialogFragment.show(getSupportFragmentManager(), 21000,
				year, month, true, dayOfMonth);
	}

	@Override
	public final void toggleVisited(final int poiId) {
		// The visited flag is read and flipped on a background thread; the dialog opens only when
		// the poi went from not visited to visited. Un-marking or any exception yields false, so
		// nothing is shown.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return updateVisit();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					PoiVisitedDialog
							.open(getSupportFragmentManager(), poiId);
				}
			}

			private Boolean updateVisit() {
				try {
					final TripDao dao = TripDao.getInstance(getApplicationContext());
					boolean visited = dao.isVisitedOnActiveTrip(poiId);
					if (!visited) {
						dao.saveVisit(true, poiId, trip.dbId);
						return true;
					} else {
						dao.saveVisit(false, poiId, trip.dbId);
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return false;
			}
		}.execute();

	}

	@Override
	public final void showReviews(int poiId) {
		PoiReviewListDialog.show(this.getSupportFragmentManager(), poiId, false);
	}

	@Override
	public final void showBookingOptions(int poiId) {
		// selectedPoiId and isFirstDay come from the last row tap in saveSelection: selectedPoiId
		// is the id of the row before the tapped one and is left unchanged when the first row was
		// tapped.
		Navigator.showRouteDialog(poiId, selectedPoiId, PointOfInterest.getPoiSubjectId(selectedPoiId,
				(Database) TripDao.getInstance(this.getApplicationContext())), this, isFirstDay,
				!isFirstDay, ListType.TRIP, getSupportFragmentManager());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// All three loader ids share this loader; the args bundle is not read.
		return new AsyncCursorLoader(this) {
			@Override
			public Object loadInBackground() {
				// The main trip is fetched only once and cached in the field; if no trip exists
				// the loader delivers null, which hides the gallery when bound.
				if (trip == null) {
					trip = Trip.fetchMainTrip(TripDao.getInstance(getApplicationContext()));
				}
				if (trip == null) {
					return null;
				}
				currentDay = trip.currentDay;
				ItineraryCursor cursorLoader = new ItineraryCursor();
				// The query receives the trip's current day and database id, so each load reflects
				// whatever day was last written to trip.currentDay.
				Cursor cursor = cursorLoader
						.query(
								null,
								-1,
								null,
								null,
								null,
								TripDao.getInstance(getApplicationContext()),
								0, null, trip.currentDay, null, -1, null,
								null, trip.dbId, false);

				cursor = AndroidUtils.resetCursorPosition(cursor);
				return cursor;
			}
		};

	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
		// Results arriving while the activity finishes are dropped, since the gallery is being
		// torn down.
		if (isFinishing()) {
			return;
		}
		if (loader.getId() == 0) {
			bindCursor(data);
		}
		if (loader.getId() == 3) {
			// Loader 3 starts loader 4 before rebinding so the map fragment gets its own fresh
			// cursor; loader 0 does not, so the map only receives a cursor after a reload.
			getSupportLoaderManager().restartLoader(4, null, this);

			bindCursorAndScroll(data);
		}
		if (loader.getId() == 4) {
			mapFragment.onCursorLoaded((Cursor) data);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (isFinishing()) {
			return;
		}
		// Only a reset of loader 0 clears the gallery adapter.
		if (loader.getId() == 0) {
			gallery.setAdapter(null);
		}
	}

	/**
	 * @param data
	 */
	public final void bindCursor(Cursor data) {
		// Clears ignoreNextPageChange so the next page selection is handled normally;
		// selectedPosition -1 marks that no row was chosen. The gallery is hidden when there is no
		// cursor or no pages.
		gallery.setAdapter(new PoiCursorAdapter(data));
		ignoreNextPageChange = false;
		gallery.setCurrentItem(0);
		selectedPosition = -1;
		gallery.setVisibility(View.VISIBLE);
		if (data == null || gallery.getCount() <= 0) {
			gallery.setVisibility(View.GONE);
		}
	}

	/**
	 * @param data
	 */
	public final void bindCursorAndScroll(Cursor data) {
		// Same as bindCursor except that emptiness is judged from the cursor's row count rather
		// than the gallery's page count.
		ignoreNextPageChange = false;
		gallery.setAdapter(new PoiCursorAdapter(data));
		gallery.setCurrentItem(0);
		selectedPosition = -1;
		gallery.setVisibility(View.VISIBLE);
		if (data == null || data.getCount() <= 0) {
			gallery.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadTrip() {
		// Loader 0 only binds the gallery; the map fragment is not handed a cursor on this path.
		Bundle bundle = new Bundle();
		bundle.putBoolean("facebook-session", false);
		getSupportLoaderManager()
				.restartLoader(0, bundle, this);

	}

	/**
	 * @return the min row height
	 */
	public final int getMinRowHeight() {
		// Row dimension plus default margin plus 60 pixels, raised to the gallery's measured
		// height once it is laid out. Example: dimensions resolving to 120 and 16 pixels give 196,
		// or 240 if the gallery measures 240.
		Resources res = getResources();
		int minHeight = ((int) res
				.getDimension(R.dimen.trip_activity_row_min_height))
				+ ((int) res.getDimension(R.dimen.md_default_margin)) + 30 + 30;
		if (gallery != null) {
			minHeight = Math.max(minHeight, gallery.getMeasuredHeight());
		}
		return minHeight;
	}

	@Override
	protected void onDestroy() {
		// Destroys all three loader ids and drops view and data references; loader callbacks check
		// isFinishing() and return early.
		super.onDestroy();

		// remove loaders
		getSupportLoaderManager().destroyLoader(0);

		getSupportLoaderManager().destroyLoader(3);
		getSupportLoaderManager().destroyLoader(4);

		this.inflater = null;
		if (gallery != null) {
			gallery.setAdapter(null);
			gallery = null;
		}
		currentVisit = null;
		AppUtils.clearArray(projection);
		projection = null;
		trip = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; the superclass still receives every result
		// afterwards, except request codes 30 and 43, which return right after refreshing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 30:
			case 43:
				refreshAfterEdit();
				return;
			case 645:
			case 923:
				// Missing extras default to -500, outside any valid latitude or longitude.
				double startlat = data.getDoubleExtra("start_lat", -500);
				double startLon = data.getDoubleExtra("start_lon", -500);
				GeoCoordinate lastStartPoint = new GeoCoordinate(startlat, startLon);
				Navigator.openRouteTo(
						AppPreferences.getEndPoiId(this
								.getApplicationContext()),
						lastStartPoint, RouteType.ROUTAGE, this);
				break;
			case 249: {
				// The journal notice appears only when the result reports a newly created entry.
				if (data != null
						&& data.getBooleanExtra("IS_NEW_ENTRY", false)) {
					TripUtils
							.showNoticeResource(this, R.string.Added_to_your_Journal);
				}
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);

		// checkMtripPackage runs only while the activity is not finishing, so its second argument
		// is always false here.
		boolean finishing = isFinishing();
		if (!finishing) {
			checkMtripPackage(true, finishing);
		}

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		preferences.putBoolean("IS_MAP_MODE", true);

		// Restores the row and zoom saved by the last row tap, then removes both keys so they
		// apply to this start only.
		selectedPosition = preferences.getIntValue(getPoiKeyOfBrowse());
		savedPosition = preferences.getInt(zoomKey(), -1);

		preferences.removeKeys(new String[] { getPoiKeyOfBrowse(), zoomKey() });

		showPoiList = SettingsManager.fromContext(this.getApplicationContext()).darkModeEnabled;

		// Rows take seven eighths of the screen width, e.g. 1080 - 1080 / 8 = 1080 - 135 = 945
		// pixels.
		this.rowWidth = preferences.screenWidth - preferences.screenWidth / 8;

		initialized = true;

		this.screenWidth = AppPreferences.getUserId(this
				.getApplicationContext());
	}

	@Override
	protected void initViews() {
		dateFragment = (CalendarPickerFragment) this
				.getSupportFragmentManager().findFragmentById(
						R.id.tripDateFragment);

		gallery = (BannerGallery) findViewById(R.id.horzListView1);
		// The gallery is found here, before any loader delivers, since binding and paging
		// dereference it.
		gallery.setOnPageChangeListener(pageChangeListener);
		findViewById(R.id.listBtn).setOnClickListener(
				new BaseDateFragment(this));

	}

	@Override
	public String getAddress() {
		// Key for the tapped row's subject id; like the other key builders it combines the
		// activity class name with the lowercase app name, after AppSettings.getInstance is
		// called.
		String name = getActivityClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public Class getActivityClass() {
		// Preference keys built from getActivityClass therefore all carry the TripActivity name
		// unless a subclass overrides this.
		return TripActivity.class;
	}

	/**
	 * The page change listener of the gallery.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public final void onPageScrollStateChanged(int state) {
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// no op
		}

		@Override
		public final void onPageSelected(int item) {
			// Because the method returns when finishing, distroyed is false for the rest of this
			// method, so every later assignment from it clears a flag.
			boolean distroyed = isFinishing();
			if (distroyed) {
				return;
			}
			// The first selection after a reload is swallowed and only clears the flag, so the
			// position change caused by rebinding does not move the map.
			if (ignoreNextPageChange) {
				ignoreNextPageChange = distroyed;
				return;
			}

			// Row views are tagged with their cursor position in newView, so the current item
			// index finds the visible row; its PoiItem is stored under key -111.
			View child = gallery.findViewWithTag(gallery.getCurrentItem());
			if (child == null) {
				return;
			}
			PoiItem tag = (PoiItem) child.getTag(-111);
			if (tag == null) {
				return;
			}
			final double lat = tag.latitude;
			final double lon = tag.longitude;
			// Rows without valid coordinates get no marker, and the stored browse id is left
			// unchanged.
			boolean hasValidCoordinates = MapUtils.isValidCoordinate(lat, lon);
			if (hasValidCoordinates) {
				Location center = new Location("");
				center.setLatitude(lat);
				center.setLongitude(lon);
				// The marker label is the row's one-based index, e.g. the third row shows "3".
				mapFragment.addMarker(
						center,
						tag.index + "",
						tag.subjectId, tag.color, tag.symbol,
						hasValidCoordinates, tag.id,
						distroyed);

				// don't scroll if adapter position updated
				// scroll should be performed only if item was selected
				// movement not caused
				// by these calls
				if (!ignoreNextPageChange && !isPageChanging) {
					mapFragment.centerOn(center);
				}

				// After a handled selection both flags are cleared and the poi id is stored under
				// the browse key, which initServices reads back into selectedPosition.
				isPageChanging = distroyed;
				preferences.putInt(getPoiKeyOfBrowse(), tag.id);
				ignoreNextPageChange = distroyed;
			}

		}

	};

	/** The projection. */
	private String[] projection = new String[] { "_id", "ZA_ZRATING",
			"ZA_ZNAME", "ZA_ZPICTURE", "ZCATEGORY_ZNAME",
			"ZVISIT_ZDAYNUMBER",
			"ZVISIT_ZPERIODTYPE", "ZA_ZLATITUDE",
			"ZA_ZLONGITUDE", "ZVISIT_ZORDERINPERIOD",
			"ZA_ZIDMTRIP", "ZCITYAREA_ZNAME",
			"ZA_ZSUBJECT"};

	/**
	 * Internal class
	 */
	private static class PoiItem {
		/**
		 * Row data copied from the cursor in bindView, read back by the page listener and click
		 * handler without touching the cursor.
		 */
		public double longitude;

		public double latitude;

		public int id;

		public int dayPeriod;

		public int subjectId;

		/**
		 * Set from MapUtils.isValidCoordinate in bindView; walking times are only computed when
		 * true.
		 */
		boolean hasCoordinates;

		protected int color;

		protected String symbol;

		/**
		 * One-based row index (cursor position + 1); 1 marks the first visit of the day.
		 */
		int index;

		/**
		 * Zero-based cursor position of the row at its last bind.
		 */
		int position;

		@Override
		public String toString() {
			return "position: " + index + " id " + id + " dayPeriod : "
					+ dayPeriod;
		}

	}

	/**
	 * Internal class
	 * 
	 */
	final static class PoiViewHolder extends PoiItem {

		/** The picture view. */
		public PositionImageView pictureView;

		/** The time view. */
		public TextView timeView;

		/** The title view. */
		public TextView titleView;

		/** The address view. */
		public TextView addressView;

		/** The position view. */
		public TextView positionView;

		/** The rating view. */
		public RatingTextView ratingView;

		/** The walk icon. */
		public View walkIcon;

		/**
		 * Looks up every child view once, so bindView avoids repeated findViewById calls.
		 */
		public PoiViewHolder(View v) {
			timeView = (TextView) v.findViewById(R.id.poiTimeTV);
			titleView = (TextView) v.findViewById(R.id.poiTitleTV);
			ratingView = (RatingTextView) v.findViewById(R.id.poiRatingBarRB);
			addressView = (TextView) v.findViewById(R.id.poiAdressTV);
			pictureView = (PositionImageView) v
					.findViewById(R.id.pictureThumbPIV);
			positionView = (TextView) v.findViewById(R.id.positionTV);
			walkIcon = v.findViewById(R.id.walkIV);
		}

		@Override
		public String toString() {
			if (titleView != null) {
				return titleView.getText().toString();
			}
			return super.toString();
		}
	}

	/**
	 * Poi Cursor adapter, used for the poi scroller gallery.
	 * 
	 */
	protected final class PoiCursorAdapter extends CursorPagerAdapter {

		/** The id index. */
		int idIndex;

		/** The picture index. */
		int pictureIndex;

		/** The rating index. */
		int ratingIndex;

		/** The category index. */
		int categoryIndex;

		/** The name index. */
		int nameIndex;

		/** The latitude index. */
		int latitudeIndex;

		/** The longitude index. */
		int longitudeIndex;

		int periodTypeIndex;

		/** Subject id. */
		int subjectIdIndex;

		/** Subject. */
		int subjectIndex;

		/** Is walkable flag. */
		private boolean isWalkable;

		/** yelp info. */
		private String yelpFlag;

		/** yelp index. */
		int yelpIndex;

		/**
		 * The adapter's own saved cursor position, separate from the activity field of the same
		 * name; used to put the cursor back after reading other rows.
		 */
		private int savedPosition;

		int symbolIndex;

		int colorIndex;

		/**
		 * Instantiates a new trip cursor adapter.
		 * 
		 * @param cursor
		 *            the cursor
		 */
		public PoiCursorAdapter(Cursor cursor) {
			super(cursor);
			initColumns(cursor);
		}

		@Override
		public final void initColumns(Cursor cursor) {
			// With a null cursor or a finishing activity every index stays 0, the int default;
			// getColumnIndex gives -1 for a column the cursor lacks.
			if (cursor == null || isFinishing()) {
				return;
			}

			idIndex = cursor.getColumnIndex("_id");
			ratingIndex = cursor.getColumnIndex("ZA_ZRATING");

			nameIndex = cursor.getColumnIndex("ZA_ZNAME");
			pictureIndex = cursor.getColumnIndex("ZA_ZPICTURE");
			categoryIndex = cursor.getColumnIndex("ZCATEGORY_ZNAME");
			periodTypeIndex = cursor
					.getColumnIndex("ZVISIT_ZPERIODTYPE");
			// Subject id is read from ZSUBJECT_ZIDMTRIP, with ZA_ZSUBJECT as the fallback in
			// bindView.
			subjectIdIndex = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
			subjectIndex = cursor.getColumnIndex("ZA_ZSUBJECT");

			latitudeIndex = cursor.getColumnIndex("ZA_ZLATITUDE");
			longitudeIndex = cursor.getColumnIndex("ZA_ZLONGITUDE");

			symbolIndex = cursor.getColumnIndex("ZSYMBOL");
			colorIndex = cursor.getColumnIndex("ZA_MAINCOLOR");
			yelpIndex = cursor.getColumnIndex("ZA_HAS_YELP");
		}

		@Override
		public final View newView(final Cursor cursor, ViewGroup parent) {
			// Width is forced to rowWidth; the holder is both the view's PoiItem tag and the state
			// captured by the click listener.
			View v = inflater.inflate(R.layout.trip_activity_map_row, parent,
					false);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = rowWidth;
			final PoiViewHolder holder = new PoiViewHolder(v);
			holder.pictureView.setVisibility(View.VISIBLE);
			final View canBeGone = v.findViewById(R.id.pictureCanBeGoneLL);
			ImageCallback callBack = new ImageCallback() {
				@Override
				public boolean onImageFailed() {
					canBeGone.setVisibility(View.VISIBLE);
					return true;
				}

				@Override
				public void onImageLoaded() {
					canBeGone.setVisibility(View.VISIBLE);
				}
			};
			holder.pictureView.setImageCallBack(callBack);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Reads the holder at click time, so it reflects the latest bindView for this
					// recycled view; negative ids are ignored.
					final int poiId = holder.id;
					if (poiId < 0) {
						return;
					}

					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// Selection is saved off the UI thread; the dialog then opens with the
							// row's subject and position plus the adapter-wide yelpFlag and
							// isWalkable, which hold values from the most recently bound row.
							return saveSelection();
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if (!isFinishing()) {
								TripSwitchDialog.show(
										getSupportFragmentManager(),
										holder.subjectId, poiId, yelpFlag,
										holder.position, isWalkable);
							}
						}

						private Void saveSelection() {
							try {
								// The main trip is fetched fresh, its day set from getTripDay (1
								// when no trip is loaded) and its period from the row, and both
								// are written back before the preference keys.
								Trip activeTrip = Trip.fetchMainTrip(TripDao
										.getInstance(getApplicationContext()));
								activeTrip.currentDay = getTripDay();

								activeTrip.currentPeriod = holder.dayPeriod;
								Trip.updateCurrentPosition(
										activeTrip.currentDay,
										activeTrip.currentPeriod,
										activeTrip.dbId, activeTrip.shareId,
										TripDao
												.getInstance(getApplicationContext()));

								preferences.putInt(getPoiKeyOfBrowse(), poiId);
								preferences.putInt(zoomKey(),
										mapFragment.currentZoom());
								preferences.putInt(getAddress(),
										holder.subjectId);
								preferences.putInt(getLocation(),
										holder.position);

								// For any row but the first, selectedPoiId becomes the previous
								// row's poi id: a row at index 3 calls getPoiId(2), which reads
								// cursor row 1.
								isFirstDay = holder.index == 1;
								if (!isFirstDay) {
									int id = getPoiId(holder.index - 1);
									selectedPoiId = id;
								}
								trip.currentPeriod = holder.dayPeriod;
							} catch (Exception e) {
								AndroidUtils.reportException(e, false);
							}
							return null;
						}
					}.execute();
				}
			});
			v.setTag(-111, holder);
			v.setTag(Integer.valueOf(cursor.getPosition()));
			return v;
		}

		@Override
		public final void bindView(View view, Cursor cursor) {
			PoiViewHolder holder = (PoiViewHolder) view.getTag(-111);

			Context applicationContext = getApplicationContext();
			int newId = cursor.getInt(idIndex);

			// A subject id of 0 falls back to the ZA_ZSUBJECT column.
			int currentSubjectId = cursor.getInt(subjectIdIndex);
			if (currentSubjectId == 0) {
				currentSubjectId = cursor.getInt(subjectIndex);
			}

			holder.position = cursor.getPosition();
			holder.subjectId = currentSubjectId;
			holder.symbol = cursor.getString(symbolIndex);
			String colorString = cursor.getString(colorIndex);
			int parseColorSafe = AndroidUtils.parseColorSafe(colorString);
			holder.color = parseColorSafe;
			holder.latitude = cursor.getDouble(latitudeIndex);
			holder.longitude = cursor.getDouble(longitudeIndex);
			double dLatitude = cursor.getDouble(latitudeIndex);
			double dLongitude = cursor.getDouble(longitudeIndex);
			boolean validCoordinate = MapUtils.isValidCoordinate(dLatitude,
					dLongitude);
			holder.hasCoordinates = validCoordinate;
			holder.id = newId;
			holder.dayPeriod = cursor.getInt(periodTypeIndex);

			holder.positionView.setVisibility(View.VISIBLE);
			// Only rows with a positive poi id get picture, title, rating and walking time.
			if (newId > 0) {
				int position = cursor.getPosition();

				int index = position + 1;
				final PositionImageView pictureView = holder.pictureView;
				// The row matching currentVisit shows its symbol in the subjects font with
				// padding; all others show their one-based index number.
				boolean highlightedPoi = currentVisit != null
						&& newId == currentVisit.poiId;

				pictureView.setBackgroundColor(AndroidUtils.getColorCompat(applicationContext, R.color.shadow_light_light));
				pictureView.defaultText = cursor.getString(symbolIndex);

				if (highlightedPoi) {
					holder.positionView.setBackgroundColor(holder.color);
					holder.positionView.setTypeface(FontCache
							.getMtripSubjectsFont(applicationContext));
					holder.positionView
							.setText(pictureView.defaultText);
					holder.positionView.setPadding(4, 4, 4, 4);

				} else {
					holder.positionView.setPadding(0, 0, 0, 0);
					holder.positionView.setBackgroundColor(holder.color);
					holder.positionView.setTypeface(FontCache
							.getRobotoCondensedRegular(applicationContext));
					holder.positionView.setText(String.format("%d", index));
				}

				String pic = cursor.getString(pictureIndex);

				// An OutOfMemoryError while loading the thumbnail is reported and the row is still
				// filled in.
				try {
					pictureView.setVisibility(View.VISIBLE);
					pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
					ImageLoader.load(pic, pictureView, false);
				} catch (OutOfMemoryError e) {
					AndroidUtils.reportException(e, false);
				}

				holder.titleView.setText(cursor.getString(nameIndex));
				yelpFlag = cursor.getString(yelpIndex);
				holder.ratingView.setVisibility(View.VISIBLE);
				holder.ratingView.setRating(
						cursor.getFloat(ratingIndex));
				String category = cursor.getString(categoryIndex);
				holder.addressView.setText(category);

				holder.walkIcon.setVisibility(View.INVISIBLE);
				holder.index = index;
				holder.timeView.setText("");

				// The first row measures from currentVisit when it is valid, not highlighted and
				// the row has coordinates; later rows measure from the previous row.
				if (index == 1) {
					long duration = 0;
					if (!highlightedPoi && currentVisit != null
							&& holder.hasCoordinates) {
						if (currentVisit.isValid()) {
							double distance = currentVisit.distanceTo(
									cursor.getDouble(latitudeIndex),
									cursor.getDouble(longitudeIndex));
							// The distance is converted by MapUtils.pixelScale and truncated to an
							// int before being formatted as minutes; a blank result hides the walk
							// icon.
							duration = (int) MapUtils.pixelScale(distance);
							String durationStr = AndroidUtils
									.formatMinutesDuration((int) duration,
											applicationContext,
											holder.hasCoordinates);

							holder.walkIcon
									.setVisibility(AppUtils
											.isBlank(durationStr) ? View.INVISIBLE
											: View.VISIBLE);
							holder.timeView.setText(durationStr);

						}
					}
				} else {
					GeoCoordinate previous = null;
					// The previous row is read by moving the shared cursor one row back and
					// restoring it afterwards, since bindView is reading the current row; without
					// the restore the reads below would come from the wrong row.
					if (position > 0 && getCount() > 1) {
						// the previous item of the gallery
						Cursor tcursor = getCursor();
						saveCursorPosition();// save current
						AndroidUtils.noOp();
						tcursor.moveToPosition(position - 1);
						int poiId = tcursor.getInt(idIndex);
						if (poiId >= 0) {
							previous = new GeoCoordinate(
									tcursor.getDouble(latitudeIndex),
									tcursor.getDouble(longitudeIndex));
						}
						restoreCursorPosition();
					}

					if (previous != null) {

						long duration = 0l;

						if (holder.hasCoordinates && MapUtils.isValidPoint(previous)) {

							double distance = previous.distanceTo(cursor
									.getDouble(latitudeIndex), cursor
									.getDouble(longitudeIndex));

							duration = (int) MapUtils.pixelScale(distance);

							final String durationStr = AndroidUtils.formatMinutesDuration(
											(int) duration,
											applicationContext, holder.hasCoordinates);

							holder.walkIcon
									.setVisibility(AppUtils
											.isBlank(durationStr) ? View.INVISIBLE
											: View.VISIBLE);
							holder.timeView.setText(durationStr);
						}
					}
				}

				// isWalkable is adapter-wide, so each bind overwrites it; for the highlighted row
				// it is false.
				if (highlightedPoi) {
					isWalkable = false;
				} else {
					isWalkable = TripVisit.matchesCreator(screenWidth,
									cursor);
				}
			}
		}

		/**
		 * Gets the poi id of the item before the given position.
		 * 
		 * @param position
		 *            the position
		 * @return the poi id, or -1
		 */
		public int getPoiId(int position) {
			// Returns the poi id of the row just before position, or -1 at position 0 or past the
			// end: getPoiId(3) reads row 2.
			if (position == 0) {
				return -1;
			}
			int poiId = -1;
			Cursor tcursor = getCursor();
			saveCursorPosition();// save current
			AndroidUtils.noOp();
			tcursor.moveToPosition(-1);
			// moveToPosition's result decides whether an id is read, so an out-of-range position
			// leaves -1.
			if (tcursor.moveToPosition(position - 1)) {
				poiId = tcursor.getInt(tcursor
						.getColumnIndex("_id"));
			}
			restoreCursorPosition();
			return poiId;
		}

		/**
		 * Find position by poi id.
		 * 
		 * @param id
		 *            the id
		 * @return the int
		 */
		public int findPositionById(int id) {
			// Linear scan over all rows; ids of 0 or below and a missing cursor give -1. The
			// cursor is restored on both the found and not-found paths.
			if (id <= 0) {
				return -1;
			}
			Cursor tcursor = getCursor();
			if (tcursor == null) {
				return -1;
			}
			saveCursorPosition();// save current
			AndroidUtils.noOp();
			tcursor.moveToPosition(-1);
			int tid;
			for (int i = 0, count = getCount(); i < count; i++) {
				AndroidUtils.noOp();
				tcursor.moveToPosition(i);
				tid = tcursor.getInt(idIndex);
				if (tid == id) {
					int found = tcursor.getPosition();
					restoreCursorPosition();
					return found;
				}
			}
			restoreCursorPosition();
			return -1;
		}

		private void saveCursorPosition() {
			Cursor c = getCursor();
			if (c != null) {
				savedPosition = c.getPosition();
			}
		}

		private void restoreCursorPosition() {
			// A saved position of -1 (before the first row) or beyond the count is not restored,
			// leaving the cursor where the last read left it.
			if (savedPosition < 0 || savedPosition >= getCount()) {
				return;
			}
			Cursor tcursor = getCursor();
			AndroidUtils.noOp();
			if (tcursor != null) {
				tcursor.moveToPosition(savedPosition);
			}
		}
	}

	@Override
	public String getCaption() {
		// This screen supplies no caption, date keys, option key or subtitle, so these return
		// null.
		return null;
	}

	@Override
	public String getNewStartDateKey() {
		return null;
	}

	@Override
	public String getNewEndDateKey() {
		return null;
	}

	@Override
	public String getNewOptionKey() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getMessageKey() {
		String name = getActivityClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "mess_" + name + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public String getCurrentSelectionKey() {
		String name = getActivityClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "current_selection_" + name + "_" + AppSettings.getAppNameLower();
	}

	public final void onMapClicked() {
		// nothing needs to happen after map clicks
	}

	public boolean handleMenuItem(int itemId) {
		// no common functionality to be implemented
		return false;
	}

	@Override
	public String getPoiKeyOfBrowse() {
		// Unlike the other keys this one names TripActivity directly, so it is unaffected by
		// overriding getActivityClass, and it carries no app name.
		return "id_poi_key_of_br_" + TripActivity.class.getName();
	}

	/**
	 * Leaves the edit mode and opens the trip.
	 */
	protected void exitEditMode() {
		// The edit-mode flag is cleared before the trip screen opens.
		preferences.putBoolean("trip_is_edit_mode", false);
		Navigator.openTrip(this);
	}

	@Override
	public String getLocation() {
		String name = getActivityClass().getName();
		AppSettings.getInstance(getApplicationContext());
		// Key for the tapped row's cursor position, written in saveSelection and removed on back
		// press.
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getAppNameLower();
	}

	protected final int getTripDay() {
		// Falls back to day 1 when no trip has been loaded yet.
		return trip == null ? 1 : trip.currentDay;
	}

	private void reloadTrip() {
		// Sets ignoreNextPageChange so the selection caused by rebinding does not move the map.
		// The chosen day is written to the trip and the database before loader 3 runs, because the
		// loader queries trip.currentDay. Without a loaded trip only the loader restart happens.
		ignoreNextPageChange = true;
		if (trip != null) {
			trip.currentDay = dateFragment.getSelectedDay();
			Trip.updateDayNumber(TripDao.getInstance(getApplicationContext()),
					trip.currentDay, trip.dbId, trip.shareId);
		}
		Bundle b = new Bundle();
		b.putBoolean("facebook-session", true);
		getSupportLoaderManager().restartLoader(3, b, this);
	}

	/** After a visit was edited or added, the day is reloaded. */
	protected void refreshAfterEdit() {
		// Reached for request codes 30 and 43; reloads the day currently selected in the calendar.
		reloadTrip();
	}
}
