// Stand-in for Google Play services location (play-services-location): the last location is the newest one the
// platform LocationManager knows (the one a run sets), and updates come from the LocationManager provider
// that the request's priority picks.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
	private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
	private final LocationManager manager;

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		Location last = null;
		for (String provider : manager.getAllProviders()) {
			final Location l = manager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
		}
		return Tasks.forResult(last);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		final LocationListener listener = new LocationListener() {
			@Override public void onLocationChanged(Location location) { callback.onLocationResult(new LocationResult(Collections.singletonList(location))); }
			@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override public void onProviderEnabled(String provider) {}
			@Override public void onProviderDisabled(String provider) {}
		};
		LISTENERS.put(callback, listener);
		final String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// Uses fastestInterval as the platform minimum time and ignores interval; a null looper
		// gives the main looper, where Play services calls back on the calling thread's looper.
		manager.requestLocationUpdates(provider, request.fastestInterval, 0, listener, looper != null ? looper : Looper.getMainLooper());
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		final LocationListener listener = LISTENERS.remove(callback);
		if (listener != null) manager.removeUpdates(listener);
		return Tasks.forResult(null);
	}
}
