package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.AccountApi;
import com.velbevik.dao.TripDao;
import com.velbevik.map.MapView2;
import com.velbevik.model.BalloonItem;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ItineraryNameDialogFragment;
import com.velbevik.view.fragment.trip2.AddContentDialog;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKScreenPoint;

/**
 * Small, static UI utility collection: animation, view helpers, marker creation, map-position persistence.
 */
public final class UiHelper {

	/** Cached default marker pixel height; -1 means not yet measured. */
	private static int markerHeight = -1;
	/** Cached default marker vertical offset in pixels; -1 means not yet computed. */
	private static int markerOffset = -1;

	// ---------- Grid/Resources ----------
	public static int getGridColumnCount(Context context) {
		// A null context gives a single column. max() ensures callers never receive fewer than 1,
		// even if the resource is 0 or negative.
		if (context == null) return 1;
		return Math.max(1, context.getResources().getInteger(R.integer.grid_column_count));
	}

	public static String getCancelLabel(Context c) {
		return c.getString(R.string.Cancel);
	}

	public static String getSettingsLabel(Context c) {
		return c.getString(R.string.Settings);
	}


	/**
	 * Hides the view of the back button fragment, if there is one.
	 */
	public static void hideBackButtonFragment(FragmentActivity activity) {
		try {
			if (activity.isFinishing()) {
				return;
			}

			FragmentManager manager = activity.getSupportFragmentManager();
			if (manager == null) {
				return;
			}

			Fragment backFragment = manager.findFragmentById(R.id.backBtnFragment);
			if (backFragment == null) {
				return;
			}

			View view = backFragment.getView();
			if (view == null) {
				return;
			}

			view.setVisibility(View.GONE);
		}
		catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

	/**
	 * Resolves which sort field should be used for the given menu position.
	 *
	 * @param position     Menu position
	 * @param isReadOnly   True to allow only the trip-date or activity-date sort fields
	 * @param trip         Current trip instance (may be null)
	 * @param pushKey      Preference key of the saved sort field
	 * @param tripDao      DAO used to read preferences and default sort keys
	 * @return The sort field name
	 */
	public static String resolveDateFormat(int position, boolean isReadOnly, Trip trip, String pushKey, TripDao tripDao) {
		try {
			// A saved preference wins over the per-position default; only a blank value falls back
			// to GuideSubject.getSortKey.
			String sortKey = AppPreferences.getInstance(tripDao.context).getString(pushKey);
			if (AppUtils.isBlank(sortKey)) {
				sortKey = GuideSubject.getSortKey(tripDao, position);
			}

			// A trip without dates cannot use trip_dates, so it switches to ac_date. A null trip
			// keeps trip_dates.
			if ("trip_dates".equalsIgnoreCase(sortKey) && trip != null) {
				if (!trip.hasDates()) {
					sortKey = "ac_date";
				}
			}

			// In read-only mode any key other than trip_dates or ac_date is dropped and ac_date is
			// returned below.
			if (!isReadOnly || "trip_dates".equalsIgnoreCase(sortKey) || "ac_date".equalsIgnoreCase(sortKey)) {
				return sortKey;
			}
		}
		catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is handled here; other exceptions reach the caller.
			// Read-only callers fall through to ac_date.
			AndroidUtils.reportException(e, false);
			if (!isReadOnly) {
				return TripUtils.getDefaultSortField();
			}
		}

		return "ac_date";
	}

	/**
	 * Creates a location marker annotation for a geographic location.
	 *
	 * @param latitude  Latitude in degrees
	 * @param longitude Longitude in degrees
	 * @param context   Android context
	 * @return The annotation
	 */
	public static SKAnnotation createLocationAnnotation(double latitude, double longitude, Context context) {
		SKAnnotation annotation = new SKAnnotation(-400);
		annotation.setLocation(org.mapsforge.geo.GeoCoordinate.fromDegrees(latitude, longitude));
		annotation.setMininumZoomLevel(5);
		SKAnnotationView annotationView = new SKAnnotationView();

		View locationMarkerView = MarkerViewFactory.createLocationMarkerView(context);
		SKScreenPoint skScreenPoint = annotation.getOffset();

		// The offset is computed once from the first marker view and reused for every later
		// annotation. A 0 result is cached as well, since only -1 triggers measuring.
		if (markerOffset == -1) {
			View markerView = locationMarkerView;

			int measW = markerView.getMeasuredWidth();
			int measH = markerView.getMeasuredHeight();
			// An unlaid-out view reports 0. measure(0, 0) is an UNSPECIFIED measure, which yields
			// its natural WRAP_CONTENT size.
			if ((measW == 0) || (measH == 0)) {
				markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				markerView.measure(0, 0);
			}

			measH = markerView.getMeasuredHeight();
			measW = markerView.getMeasuredWidth();
			// Worked example: if AppUtils.nextPowerOfTwo returns 64 for the larger side, the
			// offset is 64 / 4 + 1 = 17 px.
			markerOffset = (AppUtils.nextPowerOfTwo(Math.max(measH, measW)) / 4) + 1;
		}
		skScreenPoint.setY(markerOffset);

		annotationView.setView(locationMarkerView);
		annotation.setAnnotationView(annotationView);
		return annotation;
	}

	/**
	 * Creates a balloon marker at the specified coordinates with a custom view.
	 *
	 * @param markerId Unique marker ID
	 * @param latitude Latitude in degrees
	 * @param longitude Longitude in degrees
	 * @param isActive True to show the marker only from zoom level 16 on
	 * @param view Custom view for the marker
	 * @return BalloonItem instance
	 */
	public static BalloonItem createMarker(int markerId, double latitude, double longitude, boolean isActive, View view) {
		final BalloonItem pin = new BalloonItem(markerId);
		pin.setUniqueID(markerId);
		pin.setLocation(org.mapsforge.geo.GeoCoordinate.fromDegrees(latitude, longitude));
		if (isActive) {
			pin.setMininumZoomLevel(16);
		}
		else {
			pin.setMininumZoomLevel(5);
		}

		SKAnnotationView annotationView = new SKAnnotationView();
		annotationView.setView(view);
		pin.setAnnotationView(annotationView);
		return pin;
	}

	/**
	 * Ensures a view is measured and caches its measured height for marker sizing.
	 *
	 * @param view View used as a marker background.
	 * @return The measured (or cached) height in pixels.
	 */
	public static int measureMarkerHeight(View view) {
		// The height is cached from the first view passed in. Later calls return that value even
		// for a different view, and a measured 0 stays cached.
		if (markerHeight == -1) {
			if ((view.getMeasuredWidth() == 0) || (view.getMeasuredHeight() == 0)) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.measure(0, 0);
			}

			markerHeight = view.getMeasuredHeight();
		}
		return markerHeight;
	}

	/**
	 * Creates a balloon marker with text overlay for display on the map.
	 *
	 * @param markerId Unique marker ID
	 * @param latitude Latitude in degrees
	 * @param longitude Longitude in degrees
	 * @param isActive True to use the big marker layout
	 * @param position Position index for the marker
	 * @param text Text to display on the marker
	 * @param context Application context
	 * @param font Typeface of the text
	 * @return BalloonItem instance
	 */
	public static BalloonItem createMarkerWithText(int markerId, double latitude, double longitude, boolean isActive, int position, String text, Context context, Typeface font) {
		final BalloonItem pin = new BalloonItem(markerId);
		pin.setUniqueID(markerId);
		pin.setLocation(org.mapsforge.geo.GeoCoordinate.fromDegrees(latitude, longitude));
		// Text markers show from zoom 2, further out than createMarker's 5 or 16.
		pin.setMininumZoomLevel(2);

		SKAnnotationView annotationView = new SKAnnotationView();
		int id = R.layout.marker_layout;
		if (isActive) {
			id = R.layout.marker_big_layout;
		}
		View view = MarkerViewFactory.createTextMarkerView(position, text, context, font, id, context.getResources().getDimensionPixelSize(R.dimen.view_marker_cruise_day_text_size_new));
		annotationView.setView(view);
		pin.setAnnotationView(annotationView);
		return pin;
	}

	/**
	 * Slides up the provided view.
	 */
	public static void slideUp(final View view) {
		try {
			Animation slideUpAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slid_up);
			slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
				}
			});
			// The view is visible while the slide runs. A null view throws at loadAnimation and is
			// reported, not propagated.
			view.setVisibility(View.VISIBLE);
			view.startAnimation(slideUpAnim);
		}
		catch (Exception e) {

			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Slides down the provided view and hides it.
	 */
	public static void slideDown(final View view) {
		try {
			// Only a currently VISIBLE view is animated; null, INVISIBLE or GONE views are left
			// unchanged. The view stays visible until the animation ends.
			if (view != null && view.getVisibility() == View.VISIBLE) {
				Animation slideDownAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slid_down);
				slideDownAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				});
				view.startAnimation(slideDownAnim);
			}
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Fades out the provided view.
	 */
	public static void fadeOut(final View view) {
		// There is no null check or try here, so a null view throws NullPointerException to the
		// caller.
		Animation outAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadeout);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		});
		view.startAnimation(outAnim);
	}

	/**
	 * Request focus on the given EditText and place the cursor at the end of the text.
	 */
	public static void focusEditText(EditText editText) {
		if (editText == null) return;
		editText.requestFocus();
		// requestFocusFromTouch also takes focus when the device is in touch mode, where plain
		// requestFocus may not.
		editText.requestFocusFromTouch();

		if (editText == null) return;
		editText.postDelayed(new CursorToEndRunnable(editText), 200);
	}

	/**
	 * Safely set the view's background.
	 *
	 * @param view View to apply background
	 * @param drawable Background drawable
	 */
	public static void setBackgroundSafe(View view, Drawable drawable) {
		if (view == null) return;

		// View.setBackground needs API 16 or later.
		view.setBackground(drawable);
	}

	/**
	 * Runs PointOfInterest.checkAllVisits in the background while a progress indicator is shown.
	 *
	 * @param activity An instance of the current activity.
	 * @param tripId Trip ID.
	 * @param dayIndex Day index.
	 * @param poiIndex POI index.
	 */
	public static void runSyncTask(final BaseMtripActivity activity, final int tripId, final int dayIndex, final int poiIndex) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.showProgress(95);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return doSync();
			}

			private Boolean doSync() {
				try {
					// The result is discarded: onPostExecute only hides the progress. Failures are
					// reported and yield false.
					return PointOfInterest.checkAllVisits(tripId, dayIndex, poiIndex, TripDao.getInstance(activity.getApplicationContext()));
				}
				catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				activity.hideProgress(95);
			}
		}.execute();
	}

	/**
	 * Validates the coupon code against the server and updates app behavior as needed.
	 */
	public static void validateCoupon(final BaseMtripActivity activity, final String coupon, final ItineraryNameDialogFragment.NameCallback callback) {
		if (!activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) return;

		// A blank coupon returns silently, before any progress is shown.
		if (AppUtils.isBlank(coupon)) return;

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				activity.showProgress(95);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return doValidate();
			}

			private Integer doValidate() {
				// A code that is not exactly 12 characters is rejected without a server call,
				// after a 2 s pause. It yields 801, which shows the invalid-coupon notice.
				if (coupon.length() != 12) {
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
						AndroidUtils.reportException(e, false);
					}
					return 801;
				}

				Context context = activity.getApplicationContext();
				// getInstance is called for its side effect of loading the app name. Without it
				// getAppName can return null.
				AppSettings.getInstance(context);
				String appName = AppSettings.getAppName(context);
				int res = AccountApi.validatePromoCode(coupon, appName, "YOUR_APP_ID", context);

				// These preference changes run on the background thread before onPostExecute
				// reports success.
				if (res == 200) {
					AppPreferences.setAlwaysShowAccommodation(appName, "1", context);
					AppSettings.setCategoryPoiTranslated(false, context);

					AppPreferences.clearRouteState(context);

					AppPreferences preferences = AppPreferences.getInstance(context);
					String couponListEncoded = preferences.getStringPref("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
					// consumePromoCode runs only when that preference holds a non-blank value.
					if (!AppUtils.isBlank(couponListEncoded)) {
						AccountApi.consumePromoCode(couponListEncoded, appName, "YOUR_APP_ID", context);
					}
				}

				return res;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A finishing activity gets neither the progress hide nor any notice.
				if ((activity == null) || activity.isFinishing()) return;

				activity.hideProgress(95);

				if (result != null) {
					if (result == 200) {
						Context context = activity.getApplicationContext();
						AppSettings.getInstance(context);
						String appName = AppSettings.getAppName(context);
						activity.sendAnalyticsEvent("Container", "Container_Coupon_Valid", appName + "_" + coupon);
						if (callback != null) {
							callback.onNameEntered();
						}
						return;
					}
					else if (result == 801) {
						TripUtils.showNoticeResource(activity, R.string.This_coupon_is_not_valid);
						return;
					}
				}

				// Every result other than 200 or 801, including server status codes, shows the
				// connection-failure notice.
				TripUtils.showNotice(activity, activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@support.example"));
			}
		}.execute();
	}

	/**
	 * Center/zoom to the last saved map position for a given activity class.
	 * @param mapView MapView to update
	 * @param activity Activity class that owns this map view
	 * @param coordsFromMbp Whether to restore the saved position
	 * @param preferences Preferences holding the saved position
	 */
	public static void restoreMapPosition(BaseMapView mapView, Class activity, boolean coordsFromMbp, AppPreferences preferences) {
		if (mapView == null) {
			return;
		}

		// coord stays null unless mapDatabase.b() is true. It is bbMap.d when set, else the
		// midpoint of bbMap.a. Example: latitudes 10..20 and longitudes -70..-60 give (15, -65).
		org.mapsforge.geo.GeoCoordinate coord = null;
		org.mapsforge.c.b.c mapDatabase = mapView.getMapDatabase();
		if (mapDatabase.b()) {
			org.mapsforge.c.b.a.c bbMap = mapDatabase.c();
			if (bbMap != null) {
				if (bbMap.d != null) {
					coord = bbMap.d;
				}
				else {
					BoundingBox bbMapBb = bbMap.a;
					double latDiff = (bbMapBb.maxLatitude - bbMapBb.minLatitude) / 2;
					double lonDiff = (bbMapBb.maxLongitude - bbMapBb.minLongitude) / 2;
					coord = new org.mapsforge.geo.GeoCoordinate(bbMapBb.minLatitude + latDiff, bbMapBb.minLongitude + lonDiff);
				}
			}
		}

		if (coordsFromMbp) {
			AppSettings.getInstance(mapView.getContext());
			String appLower = AppSettings.getAppNameLower();

			// Keys are name_activityClassName_lowerAppName and must match saveMapPosition. -500 is
			// outside valid degrees, so with no save and no coord the check below fails.
			float lat = preferences.getFloat("latitude" + "_" + activity.getName() + "_" + appLower, (float) (coord != null ? coord.getLatitude() : -500.0));
			float lon = preferences.getFloat("longitude" + "_" + activity.getName() + "_" + appLower, (float) (coord != null ? coord.getLongitude() : -500.0));
			// The zoom is narrowed to byte when used, so a stored value above 127 would wrap.
			int zoomLevel = preferences.getInt("zoomLevel" + "_" + activity.getName() + "_" + appLower, mapView.getMapDatabase().d().byteValue());
			org.mapsforge.geo.GeoCoordinate coordPrefs = new org.mapsforge.geo.GeoCoordinate(lat, lon);

			org.mapsforge.c.b.a.c bbMap = mapView.getMapDatabase().c();
			// A saved point outside the current map's bounds falls back to coord at the default
			// zoom. If coord is also null, the map is not moved.
			if ((bbMap != null) && (bbMap.a != null) && (bbMap.a.containsPoint(coordPrefs))) {
				// the saved coordinates lie within the map bounds
				mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(coordPrefs, (byte) zoomLevel));
			}
			else if (coord != null) {
				mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(coord, mapView.getMapDatabase().d().byteValue()));
			}
		}
		else if (coord != null) {
			mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(coord, mapView.getMapDatabase().d().byteValue()));
		}
	}

	/**
	 * Saves the current map position and zoom level for the given activity.
	 * @param mapView MapView to read from
	 * @param activity Activity class that owns this map view
	 */
	public static void saveMapPosition(MapView2 mapView, Class activity, AppPreferences preferences, Context context) {
		org.mapsforge.a.a.b mapPosition = mapView.getMapPosition();
		if (mapPosition != null) {
			org.mapsforge.geo.GeoCoordinate coord = mapPosition.a;

			// Without this call getAppNameLower can be null, and the keys would end in "_null".
			AppSettings.getInstance(context);
			String appLower = AppSettings.getAppNameLower();

			// Coordinates are narrowed to float, about 7 significant digits, matching the getFloat
			// reads in restoreMapPosition.
			preferences.putFloat("latitude" + "_" + activity.getName() + "_" + appLower, (float) coord.getLatitude());
			preferences.putFloat("longitude" + "_" + activity.getName() + "_" + appLower, (float) coord.getLongitude());
			preferences.putInt("zoomLevel" + "_" + activity.getName() + "_" + appLower, mapPosition.b);
		}
	}

	/**
	 * Loads the name for the given key from the DAO in the background and applies it to the target TextView.
	 *
	 * @param activity Host activity for lifecycle checks.
	 * @param key Key whose name is loaded.
	 * @param titleTextView TextView that receives the title.
	 */
	public static void loadTextIntoView(final BaseMtripActivity activity, final String key, final TextView titleTextView) {
		boolean isBlankKey = AppUtils.isBlank(key);
		// A blank key loads nothing, and the view keeps its current text.
		if (!isBlankKey) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return loadText();
				}

				private String loadText() {
					try {
						return TripDao.getInstance(activity.getApplicationContext()).getSortKeyName(key);
					}
					catch (Exception ex) {
						AndroidUtils.reportException(ex, false);
					}
					// On failure the title is cleared to an empty string.
					return "";
				}

				@Override
				protected void onPostExecute(String title) {
					super.onPostExecute(title);
					if (activity == null || activity.isFinishing()) return;

					if (titleTextView != null) {
						titleTextView.setText(title);
						titleTextView.requestLayout();
						titleTextView.invalidate();
					}
				}
			}.execute();
		}
	}

	/**
	 * Checks whether the user has an account and either opens the trip or the add-content dialog.
	 *
	 * @param activity Activity used to access DAO and fragment manager for dialog display.
	 */
	public static void checkAccountStatus(final BaseMtripActivity activity) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return fetch();
			}

			private Boolean fetch() {
				try {
					return activity.getTripDao().hasEntries();
				}
				catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
				}

				// null means the lookup failed. onPostExecute then does nothing, while false opens
				// the add-content dialog.
				return null;
			}

			@Override
			protected void onPostExecute(Boolean hasAccount) {
				super.onPostExecute(hasAccount);
				if (hasAccount == null || (activity == null || activity.isFinishing())) return;

				if (hasAccount) {
					Navigator.openTripOrMap(activity, hasAccount);
				}
				else {
					Context context = activity.getApplicationContext();
					FragmentManager manager = activity.getSupportFragmentManager();
					AddContentDialog.open(manager, false, true, context);
				}

			}
		}.execute();
	}

	/**
	 * Persist a bitmap to disk on a background thread.
	 *
	 * @param bitmap Bitmap to save
	 * @param path   File path to write
	 */
	public static void saveBitmapAsync(final Bitmap bitmap, final String path) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The caller gets no completion signal, and the bitmap is read on the background
				// thread after this returns.
				AndroidUtils.saveBitmapToFile(bitmap, path);
				return null;
			}
		}.execute();
	}

	/**
	 * Simulates a tap on the EditText and moves the cursor to the end of its text.
	 */
	static void moveCursorToEnd(EditText editText) {
		if (editText == null) {
			return;
		}
		try {
			// A synthetic down/up tap at (0, 0) runs first. setSelection comes last so that it
			// overrides where the tap placed the cursor.
			editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
			editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));
			editText.setSelection(editText.getText().length());
		}
		catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

}
