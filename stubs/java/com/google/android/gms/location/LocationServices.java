// Stand-in for Google Play services location (play-services-location): hands out the stand-in clients,
// which work on the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return new FusedLocationProviderClient(context); }

	public static GeofencingClient getGeofencingClient(Context context) { return new GeofencingClient(context); }

	public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }
}
