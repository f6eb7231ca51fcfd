/*
 * Gives every map fragment one lifecycle. onViewCreated builds the map through the subclass hooks
 * initViews, initColors and prepareMap. onResume resumes the map and starts the heading sensor;
 * onPause saves the map position and stops both; onDestroy cancels loads and releases both.
 * Locations from the base location fragment go to the map view. Loads run through executeLoadTask,
 * which keeps one BaseLoadTask in loadTask and builds each task from createLoadTask, so subclasses
 * decide what an area load does.
 */
package com.velbevik.view.fragment.map;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.compass.HeadingSensor;
import com.velbevik.map.MapView2;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.skobbler.ngx.search.SKSearchResult;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Base of the map fragments: inflates the layout, creates the map view through createMapView,
 * feeds it locations and compass headings, saves its position on pause and runs one load task at a
 * time for the visible area.
 */
public abstract class BaseMapFragment extends BaseLocationFragment implements HeadingSensor.HeadingCallback {

	/** Told by the map fragments about taps and loads; the activity or the parent fragment. */
	public interface MapEventListener {
		boolean onItemSelected(int index);

		void onMapDataLoaded();

		void onMapClosed();

		boolean onAnnotationSelected(int uniqueId);
	}

	/** Loads the items of one area; shouldCancel stops it early. */
	public abstract static class BaseLoadTask<P, R> extends AsyncTask<P, Void, R> {
		protected final BoundingBox bounds;
		/**
		 * Volatile because cancelPendingLoads sets it on the main thread while the task's
		 * background work runs on a worker thread, so the worker sees the change.
		 */
		protected volatile boolean shouldCancel;
		protected final boolean detailed;

		public BaseLoadTask(BoundingBox bounds, boolean shouldCancel, boolean detailed) {
			this.bounds = bounds;
			this.shouldCancel = shouldCancel;
			this.detailed = detailed;
		}
	}

	/**
	 * Null before the map is made and after onDestroy; most methods below check it and do nothing
	 * while it is null.
	 */
	public MapView2 mapView;
	public AppPreferences settings;
	private HeadingSensor headingSensor;
	/**
	 * The one tracked load, replaced by each executeLoadTask call.
	 */
	private BaseLoadTask loadTask;
	/** True when initMapView made the map; the others place their camera themselves. */
	private boolean ownsMapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, so settings is already set when the view and map hooks run.
		initPreferences();
	}

	protected void initPreferences() {
		settings = helper;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated(view);
	}

	/** Sets the map up unless the subclass already did in onCreateView. */
	protected void onViewCreated(View view) {
		// A subclass that already made the map, or whose loadSettings returns false, skips the
		// whole setup.
		if (mapView != null || !loadSettings()) return;
		initViews(view);
		initColors();
		prepareMap();
	}

	/** Creates the map view and puts it into the layout. */
	protected final void initMapView() {
		mapView = createMapView(getView());
		if (mapView != null) {
			// Only a map made here gets my-location turned on and its saved camera restored in
			// onResume.
			ownsMapView = true;
			attachMapView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsLogger.logActivityView(getScreenName());
		if (mapView != null) {
			mapView.resume();
			refreshMap();
			if (ownsMapView) {
				mapView.setEnableMyLocation(true);
				// Runs after refreshMap, so a restored camera replaces whatever centerMap set.
				restoreCameraPosition();
			}
			onMapReady();
		}
		if (headingSensor == null) {
			// Made once, with the display rotation at that moment; later resumes only restart it.
			headingSensor = new HeadingSensor(this, getActivity().getWindowManager().getDefaultDisplay().getRotation(), getActivity().getApplicationContext());
		}
		headingSensor.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (headingSensor != null) headingSensor.stop();
		if (mapView != null) {
			UiHelper.saveMapPosition(mapView, getClass(), settings, getActivity().getApplicationContext());
			mapView.pause();
		}
		onMapPaused();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loads are stopped before the map they work for is released.
		cancelPendingLoads();
		if (headingSensor != null) headingSensor.release();
		headingSensor = null;
		if (mapView != null) mapView.release();
		mapView = null;
		notifyHost();
	}

	@Override
	public final void onLocationReceived(int mode, int localMode, Location location) {
		onLocationUpdate(mode, localMode, location);
	}

	/** GPS_MODE 2 follows the user; a touch on the map leaves it. */
	public void onLocationUpdate(int mode, int localMode, Location l) {
		if (mapView == null || isStateInvalid() || l == null) return;
		if (headingSensor != null) headingSensor.setLocation(l);
		mapView.updateLocation(l, settings.getIntValue("GPS_MODE") == 2);
		// A fix that carries a bearing also goes to onOrientationChanged, which does nothing here.
		if (l.hasBearing()) onOrientationChanged(l.getBearing());
	}

	@Override
	public boolean isActive() {
		return !isStateInvalid();
	}

	@Override
	public void onHeadingChanged(float heading) {
	}

	public void onOrientationChanged(float orientation) {
	}

	public boolean isLocationUnavailable() {
		return mapView == null;
	}

	public boolean isStateInvalid() {
		// Any of these means the fragment is leaving or has no view; location updates and new
		// loads are then ignored.
		return isActivityFinishing() || !isAdded() || isRemoving() || getView() == null;
	}

	public boolean canNavigateBack() {
		return true;
	}

	protected abstract int getLayoutId();

	public abstract MapView2 createMapView(View view);

	protected abstract BaseLoadTask createLoadTask(BoundingBox bounds, boolean detailed);

	public abstract void addMarker(Location l, String label, int subjectId, int color, String symbol, boolean highlighted, int id, boolean showBalloon);

	protected boolean loadSettings() {
		return true;
	}

	protected void initViews(View view) {
	}

	protected void initColors() {
	}

	protected void attachMapView() {
	}

	protected void restoreCameraPosition() {
	}

	protected void configureMap() {
	}

	protected void applyMapSettings() {
	}

	/** Makes the map view; subclasses that load data first make it themselves. */
	protected void prepareMap() {
		initMapView();
	}

	protected void onMapViewMissing() {
		dismissSelf();
	}

	protected void onMapReady() {
	}

	protected void checkGooglePlayServices() {
	}

	/** Reloads the items of the selected map box. */
	protected void scheduleLoad() {
		refreshPois(false);
	}

	protected boolean shouldShowAnnotations() {
		return true;
	}

	public Class getActivityClass() {
		return getActivity().getClass();
	}

	/** Moves the map to the selected map box. */
	public void moveToTile(int expectedSize) {
		showMapDef(BoundingBox.loadSelected(getDatabase()), false);
	}

	/** Shows the whole selected map box; subclasses narrow it to the subject's items. */
	public void fitBounds(int subjectId) {
		showMapDef(BoundingBox.loadSelected(getDatabase()), true);
	}

	public void showSearchResult(SKSearchResult result) {
		if (result != null) centerOn(GeoCoordinate.toLocation(result.getLocation()));
	}

	public boolean isPoiSearchEnabled() {
		return false;
	}

	protected void notifyHost() {
	}

	protected void onMapPaused() {
	}

	protected void onReset() {
	}

	protected void centerMap() {
	}

	protected void onRouteCleared() {
	}

	public void clearRoute() {
		onRouteCleared();
	}

	public boolean showPoi(int poiId) {
		return false;
	}

	protected String getScreenName() {
		return getClass().getSimpleName();
	}

	/** Recenters on the selected map box and reloads the items of the area. */
	protected void refreshMap() {
		if (mapView == null) return;
		centerMap();
	}

	public void refreshPois(boolean detailed) {
		if (mapView == null) return;
		// keepRunning is false, so a running load is cancelled before this one starts.
		executeLoadTask(BoundingBox.loadSelected(getDatabase()), false, null, detailed);
	}

	public void onCursorLoaded(Cursor c) {
		// The cursor travels as the task's only parameter, with no bounds, and this load is always
		// detailed.
		executeLoadTask(null, false, new Object[] { c }, true);
	}

	/** Cancels the running load unless keepRunning, then starts the subclass task for bounds. */
	@SuppressWarnings("unchecked")
	public final void executeLoadTask(BoundingBox bounds, boolean keepRunning, Object[] params, boolean detailed) {
		// Does nothing once the fragment is leaving. With keepRunning true the old task goes on,
		// but loadTask now points to the new one, so cancelPendingLoads and isLoading see only the
		// newest.
		if (isStateInvalid()) return;
		if (!keepRunning) cancelPendingLoads();
		loadTask = createLoadTask(bounds, detailed);
		// A subclass may return null; then nothing runs and onLoadingChanged(true) is not called.
		if (loadTask != null) {
			onLoadingChanged(true);
			// A missing params becomes an empty array, so the task always receives an array.
			loadTask.execute(params == null ? new Object[0] : params);
		}
	}

	public final boolean isLoading() {
		// A cancelled task counts as not loading even before it finishes.
		return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled();
	}

	public void onLoadingChanged(boolean loading) {
	}

	public final void cancelPendingLoads() {
		if (loadTask != null) {
			// The flag stops work that checks it; cancel(true) also interrupts the worker and
			// keeps onPostExecute from running.
			loadTask.shouldCancel = true;
			loadTask.cancel(true);
			loadTask = null;
			// Called only when a task was tracked, so listeners get one false for each cancelled
			// task.
			onLoadingChanged(false);
		}
	}

	public void showMapDef(BoundingBox box, boolean resetBase) {
		if (mapView == null || box == null) return;
		mapView.zoomToBounds(box, false, resetBase);
	}

	public void onMapZoomChanged(int zoom) {
		if (mapView == null) return;
		GeoCoordinate c = mapView.getCenterPoint();
		// Keeps the current centre and only changes the zoom; for example, zoom 15 recentres on
		// the same point at level 15.
		if (c != null) mapView.centerOn(c.asLocation(), (byte) zoom);
	}

	public void setZoom(int zoom) {
		onMapZoomChanged(zoom);
	}

	public int currentZoom() {
		return mapView == null ? 17 : mapView.getZoomLevel();
	}

	public GeoCoordinate getCenter() {
		return mapView == null ? null : mapView.getCenterPoint();
	}

	public final void centerOn(Location l) {
		if (mapView != null && l != null) mapView.centerOn(l, mapView.getZoomLevel());
	}

	public final void centerOn(Location l, byte zoom) {
		if (mapView != null && l != null) mapView.centerOn(l, zoom);
	}

	protected final String latKey(String appLower) {
		// For example, "latitude_" followed by the subclass's full class name, "_" and the app
		// name, so each map class keeps its own saved position.
		return "latitude_" + getClass().getName() + "_" + appLower;
	}

	protected final String lonKey(String appLower) {
		return "longitude_" + getClass().getName() + "_" + appLower;
	}

	protected final String zoomKey(String appLower) {
		return "zoomLevel_" + getClass().getName() + "_" + appLower;
	}

	protected final boolean hasSavedPosition() {
		AppSettings.getInstance(getActivity().getApplicationContext());
		// Only the latitude key is checked.
		return settings.hasKey(latKey(AppSettings.getAppNameLower()));
	}
}
