/*
 * Shows markers for each subject flagged for the map, plus optional picture markers, and places
 * the camera on a selected item or a stored position. restoreCameraPosition reads the item id from
 * the launching intent and loads the selected item. loadInBackground then builds MarkerOptions
 * through PoiQueries, rendering one icon per subject id into iconCache. showLoadedData adds the
 * markers on the main thread and moves the camera, and scheduleLoad starts that load one second
 * later, replacing any running task.
 */
package com.velbevik.view.fragment.map.googlemarker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.aruba.guide.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.types.RouteType;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.map.BaseMapFragment;

import java.util.ArrayList;

public final class PoiMapFragment extends AbstractPoiMapFragment {

	/**
	 * Maps subject id to marker icon; it survives across loads so each drawable is turned into a
	 * bitmap once, and it is cleared and nulled in onDestroy.
	 */
	private SparseArray<BitmapDescriptor> iconCache = new SparseArray<BitmapDescriptor>();

	/**
	 * Set from SHOW_YOUR_PICTURE, default true, by loadSettings before loading.
	 */
	protected boolean showYourPicture;

	/**
	 * Key passed to the AppPreferences map position getters.
	 */
	private int zoomPrefKey = 947381;
	/**
	 * Set in restoreCameraPosition, which runs before scheduleLoad, so both the load and
	 * showLoadedData see it.
	 */
	private PointOfInterest selectedPoi;

	@Override
	protected final Object[] loadInBackground() {

		boolean stopped = isStateInvalid();
		if(stopped)return null;

		try {
			ArrayList<MarkerOptions> markerWrappers = new ArrayList<>();
			TripDao dao = getDatabase();

			// collect a marker for every subject shown on the map
			Cursor cursor = null;
			MarkerOptions selected = null;
			try{
				cursor = GuideSubject.getSubjectsOnMap(dao);

				while (cursor != null && cursor.moveToNext()) {

					int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

					// Only rows whose ZSHOW_ON_MAP is exactly 1 get markers.
					boolean showOnMap = cursor.getInt(cursor.getColumnIndex("ZSHOW_ON_MAP")) == 1;
					if(!showOnMap){
						continue;
					}

					BitmapDescriptor defaultMarker = null;
					// indexOfKey is negative for an absent id, so the icon is built on the first
					// load and reused after that.
					if(iconCache.indexOfKey(subjectId)<0) {
						int mainColor = AndroidUtils.parseColorSafe(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
						Drawable icon = MarkerViewFactory.createMarkerDrawable(mainColor,
								cursor.getString(cursor.getColumnIndex("ZSYMBOL")), getActivity().getApplicationContext(), null);
						defaultMarker = BitmapDescriptorFactory.fromBitmap(toBitmap(icon));
						iconCache.put(subjectId,defaultMarker);
					}else{
						defaultMarker = iconCache.get(subjectId);
					}

					// The selected item's poiId, or -1 with no selection, is passed to
					// makeSubjectMarker.
					int selectedPoiSubjectId = -1;
					if(selectedPoi!=null){
						selectedPoiSubjectId = selectedPoi.poiId;
					}
					MarkerOptions marker = PoiQueries.makeSubjectMarker(subjectId,markerWrappers, this.settings.getBoolean("SHOW_FAVORITE", false), defaultMarker, selectedPoiSubjectId, dao);

					// selected keeps the first non-null marker returned.
					if(selected==null && marker!=null)
						selected = marker;
				}
			}
			catch(Exception ex){
				// A failure in the loop is reported, and markers built so far are still returned;
				// the finally closes the cursor in every case.
				AndroidUtils.reportException(ex, stopped);
			}
			finally{
				AndroidUtils.closeCursor(cursor);
			}

			if (this.showYourPicture) {
				BitmapDescriptor pictureMarker;
				// subject holding the user's own pictures
				int pictureId = 900002;
				// Same cache check as above, keyed by the fixed picture subject id.
				if(iconCache.indexOfKey(pictureId)<0) {
					FilterCriteria filterCriteria = GuideSubject.loadSubjectConfig(dao, pictureId);
					Drawable marker = MarkerViewFactory.createMarkerDrawable(filterCriteria.color, filterCriteria.symbol, getActivity().getApplicationContext(), null);
					pictureMarker = BitmapDescriptorFactory.fromBitmap(toBitmap(marker));
					iconCache.put(pictureId,pictureMarker);
				}else{
					pictureMarker = iconCache.get(pictureId);
				}
				PoiQueries.loadPictureMarkers(markerWrappers, pictureMarker, dao);
			}

			// Slot 0 holds the marker list and slot 1 the first selected marker; showLoadedData
			// reads only slot 0.
			return new Object[] {markerWrappers,selected};
		} catch (Exception ignore) {
			AndroidUtils.reportException(ignore,stopped);

		}
		return null;
	}

	@Override
	public final void onOrientationChanged(float pitch) {

	}

	@Override
	public final void onHeadingChanged(float bearing) {

	}

	@Override
	protected final void showLoadedData(Object[] data) {
		boolean stopped = isStateInvalid();
		if(stopped || data==null){
			return;
		}

		ArrayList<MarkerOptions> markerWrappers = (ArrayList<MarkerOptions>) data[0];
		for(MarkerOptions markerWrapper : markerWrappers){
			// Anchors each info window at the horizontal center of the icon's bottom edge.
			markerWrapper.infoWindowAnchor(0.5f, 1.0f);
			GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
			gmapView.addMarker(markerWrapper);
		}
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;

		Context applicationContext = getActivity().getApplicationContext();

		// A valid selected item takes priority: camera to it at zoom 17, and the stored-position
		// logic is skipped.
		if(this.selectedPoi!=null && this.selectedPoi.isValid()){
			settings.putBoolean("IS_OPEN_BALOON", true);

			gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.selectedPoi.getLatitude(),this.selectedPoi.getLongitude()), 17.0F));
			return;
		}
		AppSettings.getInstance(applicationContext);
		if(settings.hasSecureKey(AppSettings.getInstallKey()) || AppPreferences.isGmapReset(applicationContext)){
			BoundingBox selectedBbox = BoundingBox.loadSelectedArea(getDatabase());
			if(selectedBbox!=null){
				org.mapsforge.geo.GeoCoordinate pos = selectedBbox.getCenter();
				if(pos!=null) {
					gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.asLatLng(), selectedBbox.minZoom));
					AppSettings.getInstance(applicationContext);
					// stopped is false here, so false is written to both flags.
					settings.putBooleanSecure(AppSettings.getInstallKey(), stopped);
					AppPreferences.setGmapReset(applicationContext,stopped);
				}
			}
		}
		else{

			float lat = AppPreferences.getMapLatitude(zoomPrefKey, applicationContext);
			float lon = AppPreferences.getMapLongitude(zoomPrefKey, applicationContext);
			int zoom = AppPreferences.getMapZoom2(zoomPrefKey, applicationContext);

			// -1 for both coordinates means no stored position. A stored one is used only when its
			// zoom is not -1 and it lies inside the selected area, e.g. lat 12.5, lon -70.0, zoom
			// 14 moves there without animation.
			boolean hasLatLon = !(lon==lat && lat == -1);
			if(hasLatLon && zoom!=-1 && getMapData().containsCoordinates(lat, lon)){
				gmapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon), zoom));
			}
			else if(!hasSavedPosition()){
				BoundingBox selectedBbox = BoundingBox.loadSelectedArea(getDatabase());
				if(selectedBbox!=null){
					org.mapsforge.geo.GeoCoordinate pos = selectedBbox.getCenter();
					if(pos!=null) {
						gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.asLatLng(), selectedBbox.minZoom));
					}
				}
			}

		}
	}

	@Override
	protected final void clearMarkers() {
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		// The map is cleared only when the view exists.
		if(mapView!=null)
			gmapView.clearMap();
	}

	@Override
	protected final void initViews(View view) {

	}

	@Override
	protected final void configureMap() {
		super.configureMap();
	}

	@Override
	protected final void restoreCameraPosition() {

		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;

		if(gmapView == null)
			return;

		GoogleMap gmap = gmapView.getGoogleMap();
		if(gmap == null)
			return;

		Context context = getActivity().getApplicationContext();
		// Map mode defaults to EXPLORATION, and the intent id defaults to -10.
		// LOCATE_POI_PICTURE_EXPLORATION treats the id as a picture; every other mode treats it as
		// a point of interest.
		RouteType routeType = RouteType.fromId(AppPreferences.getMapMode2(context, RouteType.EXPLORATION.id));
		int intExtra = getActivity().getIntent().getIntExtra("ID_POI_KEY", -10);
		if (routeType == RouteType.LOCATE_POI_PICTURE_EXPLORATION) {//visualizza una foto su mappa
			this.selectedPoi = new PointOfInterest(Picture.findById(getDatabase(), intExtra), getDatabase());
		} else {//visualizza un poi su mappa
			this.selectedPoi = PointOfInterest.loadPoi(intExtra,getDatabase());
		}


		// With a selected item, IS_OPEN_BALOON is set and the camera animates to it at zoom 17,
		// skipping stored positions.
		if (this.selectedPoi != null) {
			settings.putBoolean("IS_OPEN_BALOON",true);
			gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.selectedPoi.getLatitude(),this.selectedPoi.getLongitude()), 17.0F));
			return;
		}
		AppSettings.getInstance(context);
		if(settings.hasSecureKey(AppSettings.getInstallKey()) || AppPreferences.isGmapReset(context)){
			BoundingBox selectedBbox = BoundingBox.loadSelectedArea(getDatabase());
			if(selectedBbox!=null){
				org.mapsforge.geo.GeoCoordinate pos = selectedBbox.getCenter();
				if(pos!=null) {
					gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.asLatLng(), selectedBbox.minZoom));
					AppSettings.getInstance(context);
					settings.putBooleanSecure(AppSettings.getInstallKey(), false);
					AppPreferences.setGmapReset(context, false);
				}
			}
		}
		else{
			if(hasSavedPosition()){

				AppSettings.getInstance(getActivity().getApplicationContext());
				String mapKey = AppSettings.getAppNameLower();
				org.mapsforge.a.a.b mapPos = gmapView.getMapPosition();
				if(mapPos!=null){
					float lat = this.settings.getFloat(latKey(mapKey), (float) mapPos.a.getLatitude());
					float lon = this.settings.getFloat(lonKey(mapKey), (float) mapPos.a.getLongitude());
					int zoom = this.settings.getInt(zoomKey(mapKey), mapPos.b);
					gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon),zoom));
				}
			}
		}
	}


	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(iconCache!=null) {
			// Runs after the base class has cancelled the load task.
			iconCache.clear();
			iconCache = null;
		}
	}

	@Override
	protected final boolean loadSettings() {
		this.showYourPicture = this.settings.getBoolean("SHOW_YOUR_PICTURE", true);
		return true;
	}



	@Override
	public final void addMarker(Location location, String provider, int providerType, int networkLevel, String timeZone, boolean isGpsOn, int gpsStatus, boolean isLocationServicesEnabled) {

	}


	@Override
	protected final int getLayoutId() {
		return R.layout.map_view_google;
	}

	@Override
	protected final BaseMapFragment.BaseLoadTask createLoadTask(BoundingBox mapData, boolean mapMoved) {
		// Returns null because loading goes through scheduleLoad and MapDataLoadTask instead.
		return null;
	}

	@Override
	protected final void scheduleLoad() {
		// After 1000 ms on the main thread, any earlier task is cancelled before a new
		// MapDataLoadTask starts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				if(loadTask!=null)
					AndroidUtils.cancelTask(loadTask);
				loadTask = new PoiMapFragment.MapDataLoadTask();
				loadTask.execute(new Integer[0]);
			}
		}, 1000L);
	}

	@Override
	public final boolean showPoi(int poiId) {
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		// Animates to the item at zoom 17 and always reports true.
		org.mapsforge.geo.GeoCoordinate coord = PointOfInterest.loadPoi(poiId, getDatabase());
		gmapView.animateCamera(CameraUpdateFactory.newLatLngZoom(coord.asLatLng(), 17.0F));
		return true;
	}

	@Override
	public final void fitBounds(int subjectId) {
		super.fitBounds(subjectId);
		GoogleMtripMap gmapView = (GoogleMtripMap) mapView;
		// Fits the camera to the map view's bounds with zero padding; does nothing when getBounds
		// returns null.
		BoundingBox bounds = gmapView.getBounds();
		if(bounds==null){
			return;
		}
		gmapView.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(bounds.minLatitude,bounds.minLongitude),new LatLng(bounds.maxLatitude,bounds.maxLongitude)),0));
	}

	@Override
	protected final String getScreenName() {
		return "Map-G-Map";
	}

	@Override
	public final boolean isPoiSearchEnabled() {
		return false;
	}
}
