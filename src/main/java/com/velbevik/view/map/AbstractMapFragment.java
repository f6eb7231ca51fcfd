/*
 * Hosts a Skobbler map surface inside a fragment and drives its setup. onViewCreated hides the
 * balloon and calls onLibraryInitialized, which finds the map view by id and, when the fragment
 * state is valid, registers this fragment for map events and version updates. When the surface is
 * created, a background task reads the selected bounding box from the database. Back on the main
 * thread it stores that box on the map, restores the camera, applies settings and marks the map
 * ready for a parent fragment or activity. Region and zoom changes start PoiLoadTask runs, which
 * read the protected selection fields below; clearOverlays resets those fields.
 */
package com.velbevik.view.map;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.map.MapView2;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.Poi;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapConfigurator;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapActionListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

/**
 * mapView is inherited and is cast to SKMapSurfaceViewIMap at each use. Several listener callbacks
 * below have empty bodies, so those events are ignored here.
 */
@SuppressLint("StaticFieldLeak")
public abstract class AbstractMapFragment<T extends SKMapSurfaceViewIMap> extends BaseMapFragment implements
        SKMapsInitializationListener, SKAnnotationListener, SKCompassListener,
        SKCurrentPositionSelectedListener, SKMapActionListener, SKMapInternationalisationListener,
        SKMapRegionChangedListener,
        SKMapSurfaceCreatedListener,
        SKMapTapListener,
        SKObjectSelectedListener,
        SKPanListener,
        SKZoomListener,
        SKMapVersioningListener {

    /**
     * Stays false until notifyParentReady runs after the map definition is applied. It blocks
     * location updates and lets back navigation through while the map is still loading.
     */
    private boolean mapReady = false;
    protected View balloonLayout;
    protected SKCalloutView calloutView;

    /**
     * Pin for a location placed elsewhere; clearOverlays removes it by its poiId, and a detailed
     * PoiLoadTask redraws it with the big marker view.
     */
    protected Poi selectedLocation = null;
    protected PointOfInterest selectedMarker;
    /**
     * firstAnnotation and secondAnnotation hold the small-marker version of a pin while its big
     * version is on the map. clearOverlays removes that id and re-adds the stored small one.
     */
    protected SKAnnotation firstAnnotation = null;
    protected SKAnnotation selectedAnnotation;
    protected SKAnnotation secondAnnotation = null;
    protected PointOfInterest secondMarker;
    protected View placeholderView;
    private boolean enabled = true;

    @Override
    public final boolean canNavigateBack() {
        // Back is allowed when there is no map or surface yet. Otherwise it is refused only when
        // the state is valid and the map is ready.
        if (mapView == null) return true;
        final SKMapSurfaceView sv = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (sv == null) return true;
        boolean back = isStateInvalid();
        return back || !mapReady;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onLibraryInitialized(boolean initialized) {
        // A false flag does nothing, so the map stays unconfigured.
        if (initialized) {
            new Diagnostics();
            prepareMap();
            // If the lookup throws, for example on a failed cast, the error is reported and
            // mapView keeps its previous value.
            try {
                mapView = findMapSurfaceView(getView());
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
            // Listeners are bound only while the fragment state is valid. A missing view in a
            // valid state goes to onMapViewMissing instead.
            if (mapView != null && !isStateInvalid()) {
                configureMap();
                return;
            }
            // no map view could be found in the layout
            if (mapView == null && !isStateInvalid()) {
                onMapViewMissing();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getBoolean("KY_IS_O_M", AppSettings.isCategoryPoiTranslated(getContext()));
            return;
        }
        AppSettings.isCategoryPoiTranslated(getActivity().getApplicationContext());
    }

    @Override
    protected void onViewCreated(final View view) {
        // The balloon starts hidden. Map setup is triggered from here, so it runs only once the
        // view hierarchy exists.
        balloonLayout = view.findViewById(R.id.balloon_main_layout);
        if (null != balloonLayout) balloonLayout.setVisibility(View.GONE);
        if (null != balloonLayout) balloonLayout.setOnClickListener(new BalloonClickListener(this));
        onLibraryInitialized(true);
    }

    private static SKMapSurfaceViewIMap findMapSurfaceView(View v) {
        // findViewById gives null when the layout has no R.id.glSurface view; a view of another
        // type makes the cast throw.
        return (SKMapSurfaceViewIMap) v.findViewById(R.id.glSurface);
    }

    @Override
    public  final MapView2 createMapView(View v) {
        return findMapSurfaceView(v);
    }

    @Override
    protected final void configureMap() {
         // The callout view is fetched last, after this fragment is registered for versioning and
         // all map listeners.
         SKVersioningManager.getInstance().setMapUpdateListener(this);
        bindMapListeners();
         calloutView = ((SKMapSurfaceViewIMap) mapView).getCalloutView();
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder mapHolder) {

        Diagnostics diagnostics = new Diagnostics();

        // Nothing is styled or loaded once the fragment state is invalid.
        final boolean stateInvalid = isStateInvalid();
        if (stateInvalid) return;

        applyMapOptions();

        final View v = getView();
        if (null == v) return;
        final View hack = v.findViewById(R.id.hack_fake_bkg);
        // Fades out the placeholder background view now that the surface exists.
        UiHelper.fadeOut(hack);


        // The database read runs off the main thread. onPostExecute runs on the main thread and
        // rechecks the state, because the fragment may have been detached in the meantime.
        new AsyncTask<Void, Void, BoundingBox>() {
            @Override
            protected BoundingBox doInBackground(Void... params) {
                return loadDef();
            }

            @Override
            protected void onPostExecute(BoundingBox boundingBox) {
                super.onPostExecute(boundingBox);
                if (!isStateInvalid() && mapView != null) {
                    ((SKMapSurfaceViewIMap) mapView).setMapDef(boundingBox);
                    // setMapDef must come first, because restoreCameraPosition reads getMapDef and
                    // returns at once when it is null.
                    restoreCameraPosition();
                    applyMapSettings();
                    ((SKMapSurfaceViewIMap) mapView).setEnableMyLocation(true);
                    notifyParentReady();
                }
            }

            private BoundingBox loadDef() {
                try {
                    return loadMapDef();
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

        }.execute();
    }

    /**
     * Called on the background thread from onSurfaceCreated.
     */
    public BoundingBox loadMapDef() {
        return BoundingBox.loadSelected(getDatabase());
    }

    protected void applyMapOptions() {
        // The day-style flag comes from the "KY_IS_O_M" argument. It falls back to the app setting
        // when the argument is absent or there are no arguments.
        if (getArguments() != null) {
            MapConfigurator.applyDayStyle((SKMapSurfaceViewIMap) mapView, getArguments().getBoolean("KY_IS_O_M", AppSettings.isCategoryPoiTranslated(getContext())));
        } else {
            MapConfigurator.applyDayStyle((SKMapSurfaceViewIMap) mapView, AppSettings.isCategoryPoiTranslated(((SKMapSurfaceViewIMap) mapView).getContext()));
        }
    }

    protected final void notifyParentReady() {
        // The flag is set before the callback so that a parent reacting to onMapReady sees a ready
        // fragment. A parent fragment takes precedence over the activity.
        mapReady = true;
        if (getParentFragment() instanceof ParentCallback) {
            ((ParentCallback) getParentFragment()).onMapReady();
        } else if (getActivity() instanceof ParentCallback) {
            ((ParentCallback) getActivity()).onMapReady();
        }
    }

    @Override
    protected void restoreCameraPosition() {
        Diagnostics diagnostics = new Diagnostics();

        try {

            if (isStateInvalid()) return;
            if (mapView == null) return;

            final BoundingBox mapDef = ((SKMapSurfaceViewIMap) mapView).getMapDef();
            // Without a map definition there is no box to check a saved position against or to
            // fit, so the camera is left alone.
            if (mapDef == null) return;

            if (hasSavedPosition()) {
                AppSettings.getInstance(getActivity().getApplicationContext());
                String prefix = AppSettings.getAppNameLower();
                // Missing keys read as -500, outside any real latitude or longitude. A missing
                // zoom reads as -1, and the int is narrowed to a byte.
                final double lat = settings.getFloat(latKey(prefix), -500.0F);
                final double lon = settings.getFloat(lonKey(prefix), -500.0F);
                final byte zoom = (byte) settings.getInt(zoomKey(prefix), -1);
                // A saved position is used only when MapUtils accepts it and it lies inside the
                // map definition. Otherwise the camera fits the whole definition box with zoom
                // limits 4 and 4.
                if (MapUtils.isValidCoordinate(lat, lon)) {
                    if (mapDef.containsCoordinates(lat, lon)) {
                        ((SKMapSurfaceViewIMap) mapView).setCenterAndZoom(org.mapsforge.geo.GeoCoordinate.createLocation(lat, lon), zoom);
                        return;
                    }
                }
            }
            if (isStateInvalid()) return;
            setVisibleBox(mapDef.getBounds(), 4, 4);

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    protected final void onReset() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping views and selection state means a PoiLoadTask finishing after destroy reads
        // null for these fields.
        calloutView = null;
        balloonLayout = null;
        placeholderView = null;
        firstAnnotation = null;
        secondAnnotation = null;
        selectedAnnotation = null;
        selectedMarker = null;
        secondMarker = null;
        selectedLocation = null;
    }

    /**
     * With no map view, nothing is hidden and no field is cleared.
     */
    protected final void clearOverlays() {
        if (mapView == null) return;
        if (calloutView != null) calloutView.setVisibility(View.GONE);
        // Each field is nulled after its annotation is handled, so a second call only hides the
        // callout again.
        if (selectedAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(selectedAnnotation.getUniqueID());
            selectedAnnotation = null;
        }
        if (selectedLocation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(selectedLocation.poiId);
            selectedLocation = null;
        }
        // Removing the id takes off the big marker that addMarker put in its place. Adding
        // firstAnnotation then restores the small marker.
        if (firstAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(firstAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(firstAnnotation);
            firstAnnotation = null;
        }
        if (secondAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(secondAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(secondAnnotation);
            secondAnnotation = null;
        }
    }

    @Override
    protected BaseLoadTask createLoadTask(BoundingBox db, boolean detailed) {
        // forceShow is passed as false, so the SHOW_FAVORITE setting alone decides whether all
        // POIs in the box are queried.
        return new PoiLoadTask(this, db, false, detailed, false);
    }

    // skobbler
    private void bindMapListeners() {
        ((SKMapSurfaceViewIMap) mapView).setMapSurfaceCreatedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapAnnotationListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapTapListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCompassListener(this);
        ((SKMapSurfaceViewIMap) mapView).setPanListener(this);
        ((SKMapSurfaceViewIMap) mapView).setZoomListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapRegionChangedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCurrentPositionSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setObjectSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setInternationalisationListener(this);
    }

    @Override
    public final void showSearchResult(SKSearchResult r) {
        // Removes any annotation with id -400, then adds a location annotation at the result and
        // centres the map on it.
        if (mapView == null) return;
        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(-400);
        final SKCoordinate c = r.getLocation();
        ((SKMapSurfaceViewIMap) mapView).addAnnotation(
                UiHelper.createLocationAnnotation(c.getLatitude(), c.getLongitude(), getActivity().getApplicationContext()));
        ((SKMapSurfaceViewIMap) mapView).centerOnCoordinate(c);
    }

    @Override
    public final void addMarker(Location l, String url, int pageId, int pinType, String text, boolean dailyMode,  int category, boolean offlineMode) {

        // With no map view the call returns before anything, including followLocation.
        if (mapView == null) return;

        if (!offlineMode) {
            // The Poi takes its id from category and its category from pageId. pinType becomes
            // priority and text becomes description.
            final Poi m = new Poi();
            m.poiId = category;
            m.setLatitude(l.getLatitude());
            m.setLongitude(l.getLongitude());
            m.priority = pinType;
            m.description = text;
            m.category = pageId;

            if (mapView != null) {
                // Restores any earlier pin pair first. It then stores the small marker in
                // firstAnnotation and shows the big one under the same id, so a later
                // clearOverlays swaps them back.
                clearOverlays();
                ((SKMapSurfaceViewIMap) mapView).removeAnnotation(m.poiId);
                firstAnnotation = UiHelper.createMarker(m.poiId, m.getLatitude(), m.getLongitude(), offlineMode,
                        ((SKMapSurfaceViewIMap) mapView).getMarkerView(m.category, m.priority, m.description ));
                ((SKMapSurfaceViewIMap) mapView).addAnnotation(UiHelper.createMarker(m.poiId, m.getLatitude(), m.getLongitude(), offlineMode,
                        ((SKMapSurfaceViewIMap) mapView).getBigMarkerView(m.category, m.priority, m.description)));

            }
        }
        ((SKMapSurfaceViewIMap) mapView).followLocation(l, dailyMode);
    }

    @Override
    public final int currentZoom() {
        // Reports 17 when no map view exists.
        return mapView == null ? 17 : ((SKMapSurfaceViewIMap) mapView).getZoomLevel();
    }

    @Override
    public final void onLocationUpdate(int provider, int accuracyInMeters, Location l) {
        // Location updates are dropped until the map definition has been applied.
        if (!mapReady) return;
        super.onLocationUpdate(provider, accuracyInMeters, l);
    }

    @Override
    public final void onOrientationChanged(float f) {
    }

    @Override
    public final void onHeadingChanged(float f) {
    }

    @Override
    public final void onCursorLoaded(Cursor c) {
        // Any loaded cursor triggers a refresh that is not forced.
        refreshPois(false);
    }

    @Override
    public final void showMapDef(final BoundingBox db, boolean resetBase) {
        if (mapView == null || db == null) return;
        // Fits the given box with zoom limits 4 and 4; resetBase is not consulted.
        setVisibleBox(db.getBounds(), 4, 4);
    }

    public final void setVisibleBox(SKBoundingBox target, int maxZ, int minZ) {
        if (mapView == null) return;
        ((SKMapSurfaceViewIMap) mapView).fitBounds(target, maxZ, minZ, maxZ, minZ);
    }

    @Override
    public final void onMapZoomChanged(int zoom) {
        super.onMapZoomChanged(zoom);
        // Refits the map definition at the new zoom, then loads POIs for the whole definition box
        // rather than the visible region, with detail off.
        final BoundingBox mapDef = ((SKMapSurfaceViewIMap) mapView).getMapDef();
        if (mapDef == null) return;
        final SKBoundingBox native_box = mapDef.getBounds();
        setVisibleBox(native_box, zoom, zoom);
        executeLoadTask(new BoundingBox(native_box), false, null, false);
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onObjectSelected(int uniqueId) {
    }

    @Override
    public void onInternationalisationCalled(int statusCode) {
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public  void onLongPress(SKScreenPoint ign) {
    }

    @Override
    public void onNewVersionDetected(int newVersion) {
    }

    @Override
    public void onMapVersionSet(int currentVersion) {
    }

    @Override
    public void onVersionFileDownloadTimeout() {
    }

    @Override
    public void onNoNewVersionDetected() {
    }

    @Override
    public void onActionPan() {
        AndroidUtils.noOp();
    }

    @Override
    public void onActionZoom() {
        AndroidUtils.noOp();
    }

    @Override
    public void onRotateMap() {
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
        AndroidUtils.noOp();
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion region) {
        // Loads are cancelled when a pan or zoom gesture starts and a new one is started when it
        // ends. During a drag, only the final region is loaded.
        cancelPendingLoads();
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion region) {
        if (mapView == null) return;
        final boolean stateInvalid = isStateInvalid();
        if (stateInvalid) return;
        final SKMapSurfaceView sv = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (sv == null) return;
        // The region is converted to a bounding box by the surface, then loaded with detail off.
        executeLoadTask(new BoundingBox( sv.getBoundingBoxForRegion(region)), false, null, false);
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // When the stored GPS_MODE is 2, touching the map overwrites it with 43411; any other
        // value is left unchanged.
        if (settings.getIntValue("GPS_MODE") == 2) {
            settings.putInt("GPS_MODE", 43411);
        }
        AndroidUtils.noOp();
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
        AndroidUtils.noOp();
    }


    @Override
    public void onSingleTap(SKScreenPoint ign) {

        AndroidUtils.noOp();

        // A tap on empty map hides the callout, slides the balloon away and restores any swapped
        // pins.
        if (null != calloutView) calloutView.setVisibility(View.GONE);
        if (null != balloonLayout) UiHelper.slideDown(balloonLayout);

        clearOverlays();
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
        AndroidUtils.noOp();
        // Zooms in centred on the tapped point. The surface may be null before it is created.
        final SKMapSurfaceView sv = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (sv != null) sv.zoomInAt(skScreenPoint);
    }

    /**
     * Implemented by a parent fragment or the hosting activity. It is called once the map
     * definition is on the map.
     */
    public interface ParentCallback {
        void onMapReady();
    }
}
