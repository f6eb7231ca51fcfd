// Stand-in for the legacy Google Places API (play-services-places, not served): an autocomplete suggestion.
package com.google.android.gms.location.places;

public interface AutocompletePrediction {
	String getPlaceId();
}
