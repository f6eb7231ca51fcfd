/*
 * Shows the current trip's places on a browse map view and passes taps back to whichever host
 * listens. loadSettings reads the tile source id, and createMapView builds the view from it.
 * refreshMap loads the default tiles, today's points of interest and, for the STREETS route type
 * with a street id other than -1, that street's path. The background load task fills the view with
 * the current trip's visits for its current day. Taps on default markers, or on markers from the
 * active tile source, go to the activity if it is a MapEventListener, otherwise to a listening
 * parent fragment; closing the map notifies the same host.
 */
package com.velbevik.view.fragment.map.display;

import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.map.MapView2;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.StreetQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.BaseMapView.BalloonEventListener;
import com.velbevik.osm.views.mapview.BrowseMapView;
import com.velbevik.osm.views.overlay.MapOverlay;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.RouteType;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.fragment.map.BaseMapFragment;

import java.util.ArrayList;

import org.mapsforge.android.maps.c.f;

/**
 * Map fragment for browsing the trip's places
 */
public final class BrowseMapFragment extends BaseMapFragment implements
        BalloonEventListener {

    /**
     * Street whose nodes refreshMap draws as a path when mapType is STREETS; the value -1 skips
     * drawing.
     */
    private int streetId;

    /**
     * Route type that decides which polylines refreshMap draws; null draws none, and onDestroy
     * resets it to null.
     */
    private RouteType mapType;
    /**
     * Tile source read from settings and passed to the map view; a tapped gate with this sourceId
     * is handled like a default marker.
     */
    private int tileSourceId;

    /**
     * Sets the tapped overlay's balloon, then forwards the gate's sourceKey to the host, but only
     * for default marker items or gates from the current tile source. A null gate or a finishing
     * activity returns before the balloon is touched.
     */
    @Override
    public void onMarkerTap( f item, AirportGate gateItem, MapOverlay overlay ) {
        if ( isActivityFinishing() || gateItem == null ) {
            return;
        }
        ( (BrowseMapView) mapView ).setBalloonItem( overlay );
        boolean processItem = item instanceof BaseMapView.EnhancedMarkerItemDefault || gateItem.sourceId == tileSourceId;
        if ( processItem ) {
            if ( getActivity() instanceof MapEventListener ) {
                // An activity listener takes precedence; the parent fragment is asked only when
                // the activity does not implement MapEventListener.
                if ( !( (MapEventListener) getActivity() ).onItemSelected( gateItem.sourceKey ) ) {
                    return;
                }
            } else if ( getParentFragment() instanceof MapEventListener ) {
                ( (MapEventListener) getParentFragment() ).onItemSelected( gateItem.sourceKey );
            }
        }
    }

    @Override
    public void onBalloonTap( AirportGate gateObj ) {
    }

    /**
     * A long press clears any selection and repaints; it does nothing until the map view exists.
     */
    @Override
    public void onMarkerLongPress( AirportGate gateObj ) {
        if ( mapView == null ) {
            return;
        }
        ( (BrowseMapView) mapView ).clearSelectionAndRepaint();
    }

    /**
     * Rounds to whole degrees before rotating the map, e.g. 44.6 becomes 45; onHeadingChanged does
     * the same.
     */
    @Override
    public void onOrientationChanged( float angle ) {
        ( (BrowseMapView) mapView ).setNorthOrientation( Math.round( angle ) );
    }

    @Override
    public boolean isLocationUnavailable() {
        // Location counts as unavailable until the view exists and has a last known location.
        return mapView == null || ( (BrowseMapView) mapView ).getLastLocation() == null;
    }

    @Override
    public void onHeadingChanged( float heading ) {
        ( (BrowseMapView) mapView ).setNorthOrientation( Math.round( heading ) );
    }

    @Override
    protected boolean loadSettings() {
        // The setting key is the host's address, so each host keeps its own tile source;
        // createMapView passes the value read here to the view.
        tileSourceId = settings.getIntValue( getHostListener().getAddress() );
        return true;
    }

    @Override
    public MapView2 createMapView( final View root ) {
        // The host's subtitle and caption serve as setting keys: the first holds an int list
        // parsed by AppUtils, the second a string. Both default to empty when unset.
        final ArticleInfo content = getHostListener();
        return new BrowseMapView(
                getActivity(),
                getDatabase(),
                tileSourceId,
                AppUtils.parseIntList( settings.getStringOr( content.getSubtitle(), "" ), (ArrayList) null ),
                settings.getStringOr( content.getCaption(), "" ) );
    }

    @Override
    protected void refreshMap() {
        // The base refresh runs first. Failures below are reported without rethrowing, so tiles
        // that were already loaded stay in place if the POI or street load fails.
        super.refreshMap();

        if ( mapView == null ) {
            return;
        }
        try {
            ( (BrowseMapView) mapView ).loadDefaultTiles();

            // load POIs
            ( (BrowseMapView) mapView ).setAccomodation( PointOfInterest.loadForCurrentDay( getDatabase() ) );

            // load route polylines if any
            if ( mapType != null ) {
                // Only STREETS draws anything; every other route type falls through to default.
                switch ( mapType ) {
                    case STREETS:
                        if ( streetId != -1 ) {
                            ( (BrowseMapView) mapView ).setStreeViewPath( StreetQueries.loadStreetNodes( streetId, getDatabase() ) );
                        }
                        break;
                    default:
                        break;
                }
            }

        } catch ( Exception ex ) {
            AndroidUtils.reportException( ex, false );
        }

    }

    @Override
    protected BaseLoadTask createLoadTask( BoundingBox tileDef, boolean requestExpand ) {
        // Loads the current trip and passes the visits query, the trip's current day and its share
        // id to the map view, then refreshes the overlay controller. Errors are reported, and the
        // task returns null.
        return new BaseLoadTask( tileDef, false, requestExpand ) {
            @Override
            protected Object doInBackground( Object[] params ) {
                try {
                    TripDao tripDao = getDatabase();
                    Trip currentTrip = Trip.loadTrip( tripDao, true, true );
                    ( (BrowseMapView) mapView ).loadCursorItems( TripVisit.queryVisitsExcluding( "", tripDao ), currentTrip.currentDay, tripDao,
                            false, currentTrip.shareId );
                    ( (BrowseMapView) mapView ).getOverlayController().l();
                } catch ( Exception ex ) {
                    AndroidUtils.reportException( ex, false );
                } finally {
                    AndroidUtils.closeCursor( (Cursor) null );
                }
                return null;
            }
        };
    }

    @Override
    protected String getScreenName() {
        return "Map-Browse";
    }

    @Override
    protected void onMapPaused() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.guide_browser_map_activity_map_view;
    }

    @Override
    protected void initViews( final View root ) {
        // The zoom buttons start hidden; attachMapView later hands the same buttons to the map
        // view.
        root.findViewById( R.id.zoomPlusIB ).setVisibility( View.GONE );
        root.findViewById( R.id.zoomMinusIB ).setVisibility( View.GONE );
    }

    @Override
    protected void attachMapView() {
        // Adds the built view to the content layout and registers this fragment as the balloon
        // listener, so marker taps and long presses reach the methods above.
        LinearLayout layout = (LinearLayout) getView().findViewById( R.id.mapContentView );
        layout.addView( (View) mapView );
        ( (BrowseMapView) mapView ).setBaloonEvenHandler( this );
        ( (BrowseMapView) mapView ).setZoomButtons( getView().findViewById( R.id.zoomPlusIB ), getView().findViewById( R.id.zoomMinusIB ) );
    }

    @Override
    protected void restoreCameraPosition() {
        // Uses UiHelper.saveMapPosition with this fragment's class and its settings.
        UiHelper.saveMapPosition( (BaseMapView) mapView, getClass(), settings, getActivity().getApplicationContext() );
    }

    @Override
    public void addMarker( Location location, String itemType, int article, int subtitle, String address, boolean isTransport, int id,
            boolean expandTile ) {
        // Without tile expansion, the marker is added directly with an empty item type. With
        // expansion, the map only recenters on the location and refreshes its overlays, and no
        // marker is added.
        if ( !expandTile ) {
            ( (BrowseMapView) mapView ).addMarker( location, "", article, subtitle, address, true );
            return;
        }
        centerOn( location );
        ( (BrowseMapView) mapView ).getOverlayController().l();
    }

    @Override
    public void onCursorLoaded( Cursor data ) {
        // Starts a load for the view's current tile bounds and passes the cursor as the task
        // argument.
        executeLoadTask( ( (BrowseMapView) mapView ).getMapTileDef(), false, new Object[] {
            data
        }, true );
    }

    @Override
    protected void notifyHost() {
        // Uses the same host order as marker taps: the activity first, then the parent fragment.
        if ( getActivity() instanceof MapEventListener ) {
            ( (MapEventListener) getActivity() ).onMapClosed();
        } else if ( getParentFragment() instanceof MapEventListener ) {
            ( (MapEventListener) getParentFragment() ).onMapClosed();
        }
    }

    public void enableTouch() {
        ( (BrowseMapView) mapView ).clearSelection( true );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the route type means a later refresh draws no street path.
        mapType = null;
    }
}
