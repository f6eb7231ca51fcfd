// Stand-in for the legacy Google Places API (play-services-places, not served): a place.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
	String getId();
	CharSequence getName();
	CharSequence getAddress();
	CharSequence getPhoneNumber();
	Uri getWebsiteUri();
	LatLng getLatLng();
}
