/*
 * Shows an airport map with the departure gate named in the fragment arguments and, when a
 * previous flight is given, that flight's arrival gate. prepareMap runs loadFlightInfo on a
 * background AsyncTask, which builds the compact map view from the iata argument, zooms it to the
 * airport's slightly widened bounding box, resolves gates from the database into the gates list
 * and loads tiles. onPostExecute then attaches the view, refreshes its layers and positions the
 * camera. restoreCameraPosition prefers the device location inside the airport bounds, then the
 * collected gates, then the departure gate, and finally the whole tile. Gate taps and long presses
 * go to a parent GuideFragmentHost.
 */
package com.velbevik.view.fragment.map.display;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.MapView2;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.BaseMapView.BalloonEventListener;
import com.velbevik.osm.views.mapview.CompactMapView;
import com.velbevik.osm.views.overlay.MapOverlay;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.guide.subject.GuideFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.mapsforge.android.maps.c.f;

/**
 * Map fragment showing the airport and its departure and arrival gates
 */
@SuppressLint("StaticFieldLeak")
public final class OsmMapFragment extends BaseMapFragment implements
        BalloonEventListener {

    /**
     * Gate found for the "gate" argument; it stays null when the argument is blank or no gate
     * matches.
     */
    private AirportGate departureGate;
    /**
     * Arrival gate of the previous flight, looked up only when previous_flight_id is positive.
     */
    private AirportGate arrivalGate;
    /**
     * Points that restoreCameraPosition centers or zooms to. The list is cleared at the start of
     * each load and filled with found gates, or by AirportGate.loadCoordinates when a gate is not
     * found.
     */
    private ArrayList<org.mapsforge.geo.GeoCoordinate> gates = new ArrayList<org.mapsforge.geo.GeoCoordinate>();

    /**
     * Balloon view taken from the layout, hidden in initViews and handed to the map view in
     * attachMapView.
     */
    private View balloonLayout;

    @Override
    public void onBalloonTap( AirportGate gateObj ) {
    }

    /**
     * Tells whether a location falls inside the map's tile bounds. Missing input returns false,
     * while a view without bounds or a failed check counts as inside.
     */
    @Override
    public boolean handleLocation( Location location, TripDao tripDao ) {
        boolean retVal = false;
        if ( tripDao == null || location == null || mapView == null ) {
            return retVal;
        }
        try {
            BoundingBox tileDef = ( (CompactMapView) mapView ).getMapTileDef();
            if ( tileDef != null ) {
                retVal = tileDef.containsLocation( location );
            } else {
                retVal = true;
            }

        } catch ( Exception ex ) {
            AndroidUtils.reportException( ex, false );
            return true; // assume location is in tile in case we cannot check
        }
        return retVal;
    }

    @Override
    public MapView2 createMapView( View view ) {
        return buildMapView();
    }

    /**
     * Requires the "iata" argument and builds the view with the application context.
     */
    public CompactMapView buildMapView() {
        Bundle args = getArguments();
        final String iataCode = args.getString( "iata" );
        return new CompactMapView( getActivity().getApplicationContext(), getDatabase(),
                iataCode );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    protected void initViews( final View content ) {
        View contentView = content.findViewById( R.id.mapContentView );
        AndroidUtils.getColorCompat( getActivity().getApplicationContext(), R.color.mapBkgColor );
        contentView.setBackgroundColor( AndroidUtils.parseColor( "#f2efe9" ) );
        // The balloon stays hidden until the map view shows it.
        balloonLayout = content.findViewById( R.id.balloon_main_layout );
        balloonLayout.setVisibility( View.GONE );

        content.findViewById( R.id.zoomPlusIB ).setVisibility( View.GONE );
        content.findViewById( R.id.zoomMinusIB ).setVisibility( View.GONE );

    }

    /**
     * Flight data loads off the main thread; attaching the view waits for onPostExecute, which
     * runs on the main thread.
     */
    @Override
    protected void prepareMap() {
        // load data asynchronously
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground( Void... params ) {
                return loadFlightInfo();
            }

            @Override
            protected void onPostExecute( Boolean data ) {
                // A false result from a failed load leaves the map unattached.
                if ( isActivityFinishing() || !data ) {
                    return;
                }
                // If the background step built a view, it is attached, given location, refreshed
                // and positioned here; if building failed, initMapView is tried instead.
                if ( mapView != null && !isActivityFinishing() ) {
                    attachMapView();
                    ( (CompactMapView) mapView ).setEnableMyLocation( data );
                    ( (CompactMapView) mapView ).refreshLayers();
                    restoreCameraPosition();
                } else if ( mapView == null && !isActivityFinishing() ) {
                    initMapView();
                }

                refreshOverlays();

            }

            private Boolean loadFlightInfo() {
                try {
                    // Clearing first keeps gates from an earlier load out of the camera fit.
                    gates.clear();
                    loadSettings();

                    try {
                        mapView = createMapView( getView() );
                    } catch ( Exception ex ) {
                        AndroidUtils.reportException( ex, false );
                    }

                    final Bundle args = getArguments();

                    // Airport bounds are stored under the lowercase iata code plus "_airport",
                    // e.g. "OSL" looks up "osl_airport"; a missing iata becomes the empty string
                    // first.
                    BoundingBox tileDef = BoundingBox.loadBySku( AppUtils.emptyIfNull( args.getString( "iata" ) ).toLowerCase()
                            + "_airport", getDatabase() );

                    // Each edge grows by 0.001 degrees and is clamped to the valid range, e.g. a
                    // max latitude of 89.9995 becomes 90.0 rather than 90.0005.
                    tileDef.maxLatitude = Math.min( tileDef.maxLatitude + 0.001, 90.0 );
                    tileDef.maxLongitude = Math.min( tileDef.maxLongitude + 0.001, 180.0 );
                    tileDef.minLatitude = Math.max( tileDef.minLatitude - 0.001, -90.0 );
                    tileDef.minLongitude = Math.max( tileDef.minLongitude - 0.001, -180.0 );

                    // Fixed zoom limits; restoreCameraPosition centers at maxZoom or one level
                    // below it.
                    tileDef.minZoom = 10;
                    tileDef.maxZoom = 19;
                    ( (CompactMapView) mapView ).zoomToBounds( tileDef, false, false );

                    // A blank gate name skips the departure gate lookup entirely.
                    String departureGateName = args.getString( "gate" );
                    if ( AppUtils.isBlank( departureGateName ) ) {
                        // nothing more
                    } else {

                        // The is_arrival argument is passed to findGate with the gate, airport and
                        // terminal; the result goes to the view even when it is null.
                        departureGate = AirportGate.findGate( departureGateName, args.getString( "iata" ), args.getString( "terminal" ),
                                args.getBoolean( "is_arrival" ), getDatabase() );

                        ( (CompactMapView) mapView ).setGateDepArr( departureGate );

                        if ( departureGate != null ) {
                            gates.add( departureGate );

                        } else {
                            AirportGate.loadCoordinates( gates, departureGateName, args.getString( "iata" ),
                                    args.getString( "terminal" ), OsmMapFragment.this, getDatabase() );
                        }
                    }

                    // A missing previous_flight_id reads as 0, which skips the arrival lookup.
                    int flightId = args.getInt( "previous_flight_id" );
                    if ( flightId > 0 ) {
                        // there was a previous flight, so let's get the arrival
                        // gate
                        JSONObject visit = new JSONObject( DestinationQueries.getVisitsById( getDatabase(), flightId ) );
                        // For both gate and terminal, the estimated value is used when it is not
                        // blank; otherwise the scheduled one is used.
                        String gateName = AppUtils.isBlank( visit.optString( "estimated_arrival_gate" ) ) ? visit.optString( "arrival_gate" )
                                : visit.optString( "estimated_arrival_gate" );

                        if ( !AppUtils.isBlank( gateName ) && !isActivityFinishing() ) {
                            String terminal = visit.optString( "estimated_arrival_terminal" );
                            terminal = AppUtils.isBlank( terminal ) ? visit.optString( "arrival_terminal" ) : terminal;
                            // The arrival airport's iata comes from the nested
                            // transport_arrival_airport object.
                            String iata = visit.optJSONObject( "transport_arrival_airport" ).optString( "iata" );
                            arrivalGate = AirportGate.findGate( gateName, iata, terminal, true, getDatabase() );

                            ( (CompactMapView) mapView ).setGateArrDep( arrivalGate );
                            if ( arrivalGate != null ) {
                                gates.add( arrivalGate );
                            } else {
                                AirportGate.loadCoordinates( gates, gateName, iata, terminal, OsmMapFragment.this, getDatabase() );
                            }

                        }

                    }

                    // Tiles load here on the background thread before true is returned; any
                    // exception above leads to false instead.
                    refreshMap();
                    return Boolean.TRUE;
                } catch ( Exception ex ) {
                    AndroidUtils.reportException( ex, false );
                }

                return Boolean.FALSE;
            }

            @Override
            protected void onPreExecute() {
            }

        }.execute();

    }

    @Override
    protected BaseLoadTask createLoadTask( BoundingBox tileDef, boolean requestExpand ) {
        // The load task does nothing, because this map's data comes from prepareMap.
        return new BaseLoadTask( tileDef, false, requestExpand ) {
            @Override
            protected Object doInBackground( Object[] pi_params ) {
                return null;
            }
        };
    }

    @Override
    protected void refreshMap() {
        super.refreshMap();

        if ( mapView == null ) {
            return;
        }
        try {
            ( (CompactMapView) mapView ).loadDefaultTiles();
        } catch ( Exception ex ) {
            AndroidUtils.reportException( ex, false );
        }
    }

    @Override
    protected void attachMapView() {
        // set custom map layout
        LinearLayout layout = (LinearLayout) getView().findViewById( R.id.mapContentView );
        layout.addView( (View) mapView );
        ( (CompactMapView) mapView ).setBaloonEvenHandler( this );
        ( (CompactMapView) mapView ).setNewViewBalon( balloonLayout );
    }

    @Override
    protected boolean loadSettings() {
        return true;
    }

    @Override
    public void addMarker( Location oldLocation, String info, int widthDP, int heightDP, String originArticleKey, boolean isTransport,
            int albumId, boolean expandTile ) {
        // nothing to do here
    }

    @Override
    public boolean showPoi( int accommodationId ) {
        // When the single point can be shown, the view zooms to its maximum level.
        boolean retValue = ( (CompactMapView) mapView ).showSingleItem( PointOfInterest.loadById( accommodationId, getDatabase() ) );
        if ( retValue ) {
            ( (CompactMapView) mapView ).getMapViewPosition().a( ( (CompactMapView) mapView ).getZoomLevelMax() );
        }
        return retValue;
    }

    @Override
    public boolean isLocationUnavailable() {
        boolean retVal = mapView == null || ( (CompactMapView) mapView ).getLastLocation() == null;
        return retVal;
    }

    @Override
    public void onOrientationChanged( float angle ) {
        ( (CompactMapView) mapView ).setNorthOrientation( Math.round( angle ) );
    }

    /**
     * Any change in loading state repaints the overlays.
     */
    @Override
    public void onLoadingChanged( boolean changed ) {
        refreshOverlays();
    }

    @Override
    public void onHeadingChanged( float heading ) {
        ( (CompactMapView) mapView ).setNorthOrientation( Math.round( heading ) );
    }

    @Override
    public void onMarkerLongPress( AirportGate gateObj ) {
        // Long presses and taps both report the gate to a parent GuideFragmentHost and do nothing
        // for other parents.
        if ( getParentFragment() instanceof GuideFragment.GuideFragmentHost ) {
            ( (GuideFragment.GuideFragmentHost) getParentFragment() ).onGateSelected( gateObj );
        }
    }

    @Override
    public void onMarkerTap( f markerItem, AirportGate gateObj, MapOverlay overlay ) {
        if ( getParentFragment() instanceof GuideFragment.GuideFragmentHost ) {
            ( (GuideFragment.GuideFragmentHost) getParentFragment() ).onGateSelected( gateObj );
        }
    }

    /**
     * Overload that takes a coordinate: it repaints the overlays, then moves the view position to
     * that point.
     */
    public void onBalloonTap( org.mapsforge.geo.GeoCoordinate coord ) {
        refreshOverlays();
        ( (CompactMapView) mapView ).getMapViewPosition().b( coord );
    }

    @Override
    public void moveToTile( int expectedSize ) {
        // After the base step, fits the whole tile. MapUtils returns a zoom level in zoomData[0],
        // which is cast to a byte, and the view centers on the tile's center and redraws. Without
        // bounds, the map does not move.
        super.moveToTile( expectedSize );
        BoundingBox tileDef = ( (CompactMapView) mapView ).getMapTileDef();
        if ( tileDef == null ) {
            return;
        }
        org.mapsforge.geo.GeoCoordinate center = tileDef.getCenter();
        double[] zoomData = MapUtils.zoomCenterForBounds( (BaseMapView) mapView, tileDef.minLatitude, tileDef.maxLatitude,
                tileDef.minLongitude, tileDef.maxLongitude, false );
        ( (CompactMapView) mapView ).getMapViewPosition().a( (byte) (int) zoomData[0] );
        ( (CompactMapView) mapView ).getMapViewPosition().a( center.getLatitude(), center.getLongitude() );
        ( (CompactMapView) mapView ).redraw();
    }

    /**
     * Overlays update only while the activity is alive, so the finishing flag passed on is false
     * at that call.
     */
    public void refreshOverlays() {
        if ( mapView != null ) {
            boolean finishing = isActivityFinishing();
            if ( !finishing ) {
                ( (CompactMapView) mapView ).updateOverlays( finishing, true );
                ( (CompactMapView) mapView ).getOverlayController().l();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the balloon view reference together with the fragment.
        balloonLayout = null;
    }

    @Override
    protected void notifyHost() {
    }

    @Override
    protected void onMapPaused() {

    }

    @Override
    protected void restoreCameraPosition() {
        // A device location inside the airport bounds wins: locationZoom becomes 1, so with
        // maxZoom 19 the view centers on it at zoom 18.
        Location myLocation = LocationProvider.getInstance().getLastLocation();
        BoundingBox tile = ( (CompactMapView) mapView ).getMapTileDef();
        if ( myLocation != null ) {
            int locationZoom = tile.containsLocation( myLocation ) ? 1 : 0;
            if ( locationZoom > 0 ) {
                byte zoom = (byte) ( tile.maxZoom - locationZoom );
                ( (CompactMapView) mapView ).centerOn( myLocation, zoom );
                return; // center and receive
            }
        }
        // let's check the gates we currently have, or load if they are not
        // already set

        if ( this.gates != null && ( this.gates.isEmpty() == false ) ) {
            // found gates, but still need to zoom and center on them
            if ( this.gates.size() == 1 ) {
                // A single gate is centered at maxZoom; two or more gates are fitted together with
                // zoomToItems.
                if ( this.gates.get( 0 ) != null ) {
                    ( (CompactMapView) mapView ).centerOn( this.gates.get( 0 ).asLocation(), (byte) tile.maxZoom );
                }
            } else {
                ( (CompactMapView) mapView ).zoomToItems( this.gates );
            }
            // Once gates exist, the departure gate and whole-tile fallbacks are skipped.
            return;
        }

        // Now, let's see if at least the departure gate fits the tile

        int gateZoom = tile.containsPoint( departureGate ) ? 1 : 0;
        // A departure gate inside the bounds is centered one level below maxZoom, e.g. 18 when
        // maxZoom is 19.
        if ( gateZoom > 0 ) {
            Location locationToCenter = departureGate.asLocation();
            byte zoom = (byte) ( tile.maxZoom - gateZoom );
            ( (CompactMapView) mapView ).centerOn( locationToCenter, zoom );
            return;
        }

        // if we do not have a destination set, just try to show a broad picture
        moveToTile( 4 );
    }

}
