// Stand-in for Google Play services location (play-services-location): the settings fit when the platform has a
// GPS or network provider switched on; otherwise it fails with a resolvable RESOLUTION_REQUIRED (6) that opens
// the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
	private final Context context;

	SettingsClient(Context context) { this.context = context; }

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return Tasks.forResult(new LocationSettingsResponse());
		}
		final PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
		return Tasks.forException(new ResolvableApiException(new Status(6, "Location is off", settings)));
	}
}
