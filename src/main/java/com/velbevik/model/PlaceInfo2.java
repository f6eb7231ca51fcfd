/*
 * Holds place details, filled in by hand or copied from a Places API Place.
 */
package com.velbevik.model;

import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.mapsforge.geo.GeoCoordinate;

public final class PlaceInfo2 {

    public String placeId;
    public GeoCoordinate latLng;
    public String name;
    public String address;
    public String websiteUrl;
    public String phoneNumber;
    public String description;
    public boolean enabled = true;
    public boolean editable = true;
    public String tag;

    public PlaceInfo2() { }

    /**
     * Coordinates and website are copied only when present. Name, address and phone number are
     * converted with toString without null checks, so the Place must supply them.
     */
    public PlaceInfo2(Place p) {

        this.placeId = p.getId();
        LatLng coord = p.getLatLng();
        if (coord != null) {
            this.latLng = new GeoCoordinate(coord.latitude, coord.longitude);
        }
        this.name = p.getName().toString();
        this.address = p.getAddress().toString();
        Uri uri = p.getWebsiteUri();
        if (uri != null) {
            this.websiteUrl = uri.toString();
        }
        this.phoneNumber = p.getPhoneNumber().toString();
    }
}
