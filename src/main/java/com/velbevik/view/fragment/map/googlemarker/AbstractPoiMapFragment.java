/*
 * Hosts a Google map inside a child fragment and fills it with markers that subclasses produce.
 * Once the map is ready, a one-off background task loads settings and the selected bounding box.
 * Its post step configures the map, zooms to the box, restores the camera, schedules the marker
 * load, enables the location layer and resumes the map, or runs a Play Services check when no map
 * view exists. The marker load runs in MapDataLoadTask: clearMarkers before, loadInBackground on
 * the worker thread, showLoadedData after. Marker snippets are comma-separated strings whose
 * fields are read by position here and in the info window adapter.
 */
package com.velbevik.view.fragment.map.googlemarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.map.MapView2;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.BalloonItem;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.map.BaseTripMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.map.SKAnnotation;

public abstract class AbstractPoiMapFragment extends BaseMapFragment implements GoogleMap.OnMarkerClickListener {


	/**
	 * Filled lazily by getMapData and dropped in onDestroy, so the selected area is read from the
	 * database at most once while it stays set.
	 */
	protected BoundingBox cachedMapData;
	/**
	 * Current marker load; scheduleLoad cancels and replaces it, and onDestroy cancels it.
	 */
	MapDataLoadTask loadTask;

	@Override
	public final MapView2 createMapView(View v) {
		// Looks up the child fragment by id, so it only finds a map after the layout holding that
		// id has been inflated.
		return findMapFragment();
	}

    /**
     * Returns the drawable's own bitmap when it has one; otherwise renders it at its intrinsic
     * size onto a new ARGB_8888 bitmap. A drawable without a positive intrinsic width and height
     * makes createBitmap throw.
     */
    public static Bitmap toBitmap(Drawable image) {
        if (image instanceof BitmapDrawable) {
            return ((BitmapDrawable) image).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(image.getIntrinsicWidth(),
                image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // Bounds must cover the bitmap before draw, or the drawable paints into an empty
        // rectangle.
        image.setBounds(0, 0,
                bitmap.getWidth(),
                bitmap.getHeight());
        image.draw(new Canvas(bitmap));
        return bitmap;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		// Preferences are set before initViews so views can read settings; mapView is captured
		// after inflation because findMapFragment needs the inflated child fragment.
		initPreferences();
		initViews(view);

		mapView = findMapFragment();


		return view;
	}




	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;

		gmapView.requestMap(new OnMapReadyCallback() {
			@Override
			public final void onMapReady(GoogleMap googleMap) {
				// Settings and the bounding box are read off the main thread; all map calls happen
				// in onPostExecute on the main thread.
				new AsyncTask() {

					@Override
					protected final void onPreExecute() {
					}

					@Override
					protected final Object doInBackground(Object[] params) {
						return loadData();
					}

					@Override
					protected final void onPostExecute(Object result) {
						BoundingBox bb = (BoundingBox) result;
						// Skips all map work when isStateInvalid is true.
						boolean stopped = isStateInvalid();
						if (stopped)
							return;
						if (mapView != null) {
							configureMap();
							GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
							// stopped is false at this point, so both flags passed to zoomToBounds
							// are false; bb is null when loadData failed.
							gmapView.zoomToBounds(bb,stopped,stopped);
							restoreCameraPosition();
							// The marker load is scheduled only after configureMap and
							// restoreCameraPosition, so markers land on a configured map with its
							// camera already placed.
							scheduleLoad();
							gmapView.setEnableMyLocation(true);
							gmapView.resume();
						} else if (mapView == null) {
							// No map view: check Play Services, which leaves the screen when they
							// are unavailable.
							checkGooglePlayServices();
						}

					}

					private BoundingBox loadData() {
						try {
							loadSettings();
							// Any failure is reported and yields null, which onPostExecute passes
							// on unchanged.
							return BoundingBox.loadSelected(getDatabase());
						} catch (Exception ignore) {
							AndroidUtils.reportException(ignore, false);
							return null;
						}
					}
				}.execute(new Void[0]);
			}
		});
	}

	@Override
	protected final void initPreferences() {
		settings = AppPreferences.getInstance(getActivity().getApplicationContext());
	}

	private GoogleMtripMap findMapFragment() {
		return (GoogleMtripMap) getChildFragmentManager().findFragmentById(R.id.mapViewId);
	}

	@Override
	protected void configureMap() {
		// Both the view and its GoogleMap can be missing early on; configuration is skipped then.
		if (mapView == null) {
			return;
		}

		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		GoogleMap gmap = gmapView.getGoogleMap();
		if (gmap == null)
			return;

		if(getActivity() instanceof BaseTripMapActivity){
			// Bottom padding of the activity's minimum row height shifts the map controls and
			// camera center up by that height.
			gmap.setPadding(0, 0, 0, ((BaseTripMapActivity)getActivity()).getMinRowHeight());
		}
		gmap.setOnMarkerClickListener(this);

		// The location layer is enabled only when requestLocationPermission returns the expected
		// code.
		boolean isLocationEnabled = ((BaseMtripActivity)getActivity()).requestLocationPermission(false, 51) == 1147;
		if(isLocationEnabled){
			gmap.setMyLocationEnabled(true);
		}

		// Subclasses turn off the custom info window and its click handling by overriding
		// useInfoWindow.
		if(useInfoWindow()) {
			gmap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
			gmap.setOnInfoWindowClickListener(new MarkerInfoWindowClickListener(this));
		}
	}


	@Override
	protected final void checkGooglePlayServices(){
		super.checkGooglePlayServices();
		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
		// Any result other than SUCCESS shows a notice and leaves the screen through
		// onBackPressed.
		if (ConnectionResult.SUCCESS != result) {
			TripUtils.showNoticeResource(((BaseMtripActivity)getActivity()), R.string.can_t_find_google_api);
			((BaseMtripActivity)getActivity()).onBackPressed();
		}
	}


	@Override
	protected void restoreCameraPosition() {
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;

		if(gmapView == null)
			return;

		boolean stopped = isStateInvalid();
		if(stopped)
			return;

		Context applicationContext = getActivity().getApplicationContext();
		AppSettings.getInstance(applicationContext);
		// With the secure install key present or the reset flag set, the camera goes to the
		// selected area's center at its minimum zoom; otherwise a saved position, if any, is
		// restored.
		if(settings.hasSecureKey(AppSettings.getInstallKey()) || AppPreferences.isGmapReset(applicationContext)){
			BoundingBox selectedBbox = BoundingBox.loadSelectedArea(getDatabase());
			if(selectedBbox!=null){
				org.mapsforge.geo.GeoCoordinate pos = selectedBbox.getCenter();
				if(pos!=null) {
					gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.asLatLng(), selectedBbox.minZoom));
					AppSettings.getInstance(applicationContext);
					// stopped is false here, so both the secure install entry and the reset flag
					// are written as false.
					settings.putBooleanSecure(AppSettings.getInstallKey(), stopped);
					AppPreferences.setGmapReset(applicationContext,stopped);
				}
			}
		}else{
			if(hasSavedPosition()){

				AppSettings.getInstance(getActivity().getApplicationContext());
				String mapKey = AppSettings.getAppNameLower();
				org.mapsforge.a.a.b mapPos = gmapView.getMapPosition();
				if(mapPos!=null){
					// Saved latitude, longitude and zoom default to the current map position, so
					// missing keys leave the camera where it is.
					float lat = settings.getFloat(latKey(mapKey), (float) mapPos.a.getLatitude());
					float lon = settings.getFloat(lonKey(mapKey), (float) mapPos.a.getLongitude());
					int zoom = settings.getInt(zoomKey(mapKey), mapPos.b);
					gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon),zoom));
				}
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending load and nulls the references, so later callbacks see no mapView.
		AndroidUtils.cancelTask(loadTask);
		loadTask = null;
		mapView = null;
		cachedMapData = null;
	}

	@Override
	public final Class getActivityClass() {
		return MapViewActivity.class;
	}

	@Override
	public final org.mapsforge.geo.GeoCoordinate getCenter(){
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		// Needs a ready map; a null view or GoogleMap throws here.
		return new org.mapsforge.geo.GeoCoordinate(gmapView.getGoogleMap().getCameraPosition().target);
	}

	@Override
	public final int currentZoom(){
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		// The fractional camera zoom is truncated, e.g. 14.8 becomes 14.
		int zoom = (int) gmapView.getGoogleMap().getCameraPosition().zoom;
		return zoom;
	}

	protected final BoundingBox getMapData() {
		if(cachedMapData==null)
			cachedMapData = BoundingBox.loadSelectedArea(getDatabase());
		return cachedMapData;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Field 0 is the item's numeric id; a non-numeric field makes Integer.valueOf throw.
		String[] snippetFields = marker.getSnippet().split(",");
		String uniqueId = snippetFields[0];
		SKAnnotation data = new BalloonItem(marker, Integer.valueOf(uniqueId));

		// The activity is asked first, then the parent fragment; returning false lets the map
		// apply its default of centering on the marker and showing its info window.
		if (getActivity() instanceof BaseMapFragment.MapEventListener) {
			return ((BaseMapFragment.MapEventListener) getActivity()).onAnnotationSelected(data.getUniqueID());
		} else if (getParentFragment() instanceof BaseMapFragment.MapEventListener) {
			return ((BaseMapFragment.MapEventListener) getParentFragment()).onAnnotationSelected(data.getUniqueID());
		} else {
			return false;
		}
	}

	// opens the details of the item referenced by the marker snippet (fields 0 and 2)
	static void showPoiDetails(AbstractPoiMapFragment fragment, Marker marker) {
		// Fields 0 and 2 are parsed as integers; any parse or show failure is reported and
		// swallowed.
		try {
			String[] snippetFields = marker.getSnippet().split(",");
			ActivityDialogFragment.show(fragment.getChildFragmentManager(), 11000, Integer.valueOf(snippetFields[0]),
					Integer.valueOf(snippetFields[2]), false, 0);
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

	/**
	 * Runs on MapDataLoadTask's worker thread; a non-null result goes to showLoadedData.
	 */
	protected abstract Object[] loadInBackground();

	/**
	 * Called on the main thread before each load starts.
	 */
	protected abstract void clearMarkers();

	protected boolean useInfoWindow() {
		return true;
	}

	/**
	 * Receives the non-null array from loadInBackground on the main thread.
	 */
	protected abstract void showLoadedData(Object[] data);

	@Override
	protected final void onReset() {
	}

	@Override
	protected final boolean shouldShowAnnotations() {
		return false;
	}


	/**
	 * Inner class so the task can call the fragment's hooks and check its state on both threads.
	 */
	public final class MapDataLoadTask extends AsyncTask<Integer, Integer, Object[]> {
		@Override
		public final Object[] doInBackground(Integer... params) {
			return loadData();
		}

		@Override
		public final void onPostExecute(final Object[] result) {
			Object[] data = result;
			// The result is dropped when isStateInvalid is true or the load returned null.
			boolean stopped = AbstractPoiMapFragment.this.isStateInvalid();
			if (stopped || data == null)
				return;

			showLoadedData(data);

			super.onPostExecute(data);
		}

		private Object[] loadData() {
			// Checked again on the worker thread so no loading starts once the state is invalid.
			boolean stopped = AbstractPoiMapFragment.this.isStateInvalid();
			if (stopped)
				return null;

			try {
				return loadInBackground();
			} catch (Exception ignore) {
				AndroidUtils.reportException(ignore, stopped);
				return null;
			}
		}


		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Markers are cleared before loading, so the old set is gone even if the load then
			// fails.
			clearMarkers();
		}

	}
}
