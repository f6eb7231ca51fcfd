// Stand-in for Google Play services location (play-services-location): the answer when the settings fit.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
