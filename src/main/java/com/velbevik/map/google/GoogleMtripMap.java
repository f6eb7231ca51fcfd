/*
 * Wraps a Google Maps fragment behind the app's MapView2 interface and turns its calls into camera
 * moves on a GoogleMap. The map field stays null until the callback in requestMap stores the ready
 * map, and release clears it again, so the methods that use map need a delivered map in between.
 * The last box passed to zoomToBounds is kept for getBounds. Locations come in as LatLng, and the
 * camera zoom goes back out truncated to a byte.
 */
package com.velbevik.map.google;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.MapView2;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.b;

public class GoogleMtripMap extends SupportMapFragment implements MapView2 {

    /**
     * Set only by the callback in requestMap and cleared by release.
     */
    GoogleMap map;
    private BoundingBox bounds;

    @Override
    public final void pause() { onPause(); }

    @Override
    public final void resume() {}

    @Override
    public b getMapPosition() {
        // Any failure while reading the camera yields null instead of an exception, as does a map
        // not yet delivered.
        try {
            if (map == null) return null;
            CameraPosition position = map.getCameraPosition();
            // The float zoom is narrowed to a byte by truncation, so a camera zoom of 14.7 is
            // reported as 14.
            return new b(new GeoCoordinate(position.target.latitude, position.target.longitude), (byte) position.zoom);
        }
        catch (Exception ignored) {}

        return null;
    }

    @Override
    public final void centerOn(Location l, byte zoomLevel) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomLevel));
    }

    @Override
    public final void updateLocation(Location l, boolean recenter) {
    }

    @Override
    public final void zoomToBounds(BoundingBox b, boolean animated, boolean autodetect) {
        // The box is stored even when null, so passing null clears what getBounds returns without
        // moving the camera.
        bounds = b;
        if (b != null) {
            // The min corner becomes the south-west LatLng and the max corner the north-east one,
            // and padding 0 puts the box edges on the view edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(new com.google.android.gms.maps.model.LatLngBounds(new LatLng(b.minLatitude, b.minLongitude), new LatLng(b.maxLatitude, b.maxLongitude)), 0));
        }
    }

    @Override
    public final void release() { bounds = null; map = null; }

    @Override
    @SuppressLint("MissingPermission")
    public void setEnableMyLocation(boolean enable) {
        // Without location permission the my-location layer is left as it is, but the button and
        // compass below are turned off either way.
        if(AndroidUtils.hasLocationPermission(getContext())) {
            map.setMyLocationEnabled(enable);
        }
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    @Override
    public byte getZoomLevel() {
        return (byte) map.getCameraPosition().zoom;
    }

    @Override
    public GeoCoordinate getCenterPoint() {
        try {
            // A null position makes the field access throw, which is caught so the result is null.
            return getMapPosition().a;
        }
        catch (Exception ignored) {}
        return null;
    }

    public final GoogleMap getGoogleMap() {
        return GoogleMtripMap.this.map;
    }

    public final void requestMap(final OnMapReadyCallback callback) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // keep the ready map before handing it on
                map = googleMap;
                if (callback != null) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }

    public final BoundingBox getBounds() {
        return bounds;
    }

    public final void moveCamera(CameraUpdate update) {
        // Shortcut methods
        map.moveCamera(update);
    }

    public final void animateCamera(CameraUpdate update) {
        // Shortcut methods
        map.animateCamera(update);
    }

    public final void addMarker(MarkerOptions mo) {
        // Shortcut methods
        map.addMarker(mo);
    }

    public final void clearMap() {
        map.clear();
    }
}
