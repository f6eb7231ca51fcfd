/*
 * Centers a Google map on a coordinate passed in the fragment arguments and does nothing else: it
 * loads no data, adds no markers and ignores orientation and heading. moveToTile and
 * restoreCameraPosition both read center_latitude_key and center_longitude_key and stop when
 * either one is missing or no arguments exist. moveToTile moves the camera to zoom 14, and
 * restoreCameraPosition moves it to zoom 17.
 */
package com.velbevik.view.fragment.map.googlemarker;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.aruba.guide.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.fragment.map.BaseMapFragment;

public final class GoogleLocateMapFragment extends AbstractPoiMapFragment {

    @Override
    public void moveToTile( int expectedSize ) {
        Bundle args = getArguments();
        if ( args == null ) {
            return;
        }

        // -500 marks a coordinate that was not passed in the arguments
        double lat = args.getDouble( "center_latitude_key", -500 );
        double lng = args.getDouble( "center_longitude_key", -500 );
        if ( lat == -500 || lng == -500 ) {
            return;
        }
        ( (GoogleMtripMap) mapView ).moveCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lng ), 14 ) );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_view_google;
    }

    /**
     * Returns an empty array, so showLoadedData gets nothing to display.
     */
    @Override
    protected Object[] loadInBackground() {
        return new Object[0];
    }

    @Override
    protected void initViews( final View view ) {
    }

    @Override
    protected void showLoadedData( Object[] data ) {
    }

    @Override
    protected void notifyHost() {
    }

    @Override
    protected boolean loadSettings() {
        return true;
    }

    @Override
    protected void clearMarkers() {
    }

    @Override
    protected boolean useInfoWindow() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Map-G-Locate-Position";
    }

    @Override
    protected BaseMapFragment.BaseLoadTask createLoadTask( BoundingBox tileDef, boolean requestExpand ) {
        // No background tile loading is done for this map.
        return null;
    }

    @Override
    protected void attachMapView() {
        super.attachMapView();
    }

    @Override
    public void onOrientationChanged( float angle ) {
    }

    @Override
    public void addMarker( final Location location, final String originArticleKey,
            final int cityId, final int originItem, final String title,
            final boolean recenterMap, int zoomChange, final boolean expandTile ) {
    }

    @Override
    public void onHeadingChanged( float heading ) {
    }

    @Override
    public boolean isLocationUnavailable() {
        // Location is always reported as available.
        return false;
    }

    @Override
    protected void restoreCameraPosition() {
        Bundle args = getArguments();
        if ( args == null ) {
            return;
        }
        // Uses the same -500 check as moveToTile, but zooms closer, to 17 instead of 14.
        double lat = args.getDouble( "center_latitude_key", -500 );
        double lng = args.getDouble( "center_longitude_key", -500 );
        if ( lat == -500 || lng == -500 ) {
            return;
        }
        ( (GoogleMtripMap) mapView ).moveCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lng ), 17 ) );
    }
}
