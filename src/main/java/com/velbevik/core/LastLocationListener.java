/*
 * Turns a successful last-location lookup into a directions link from that fix to a fixed
 * destination, and opens the link from the given screen.
 */
package com.velbevik.core;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMainMtripActivity;

import org.mapsforge.geo.GeoCoordinate;

import java.util.Locale;

/**
 * Opens the directions from the user's last known location to the given point.
 */
final class LastLocationListener implements OnSuccessListener<Location> {
	private final GeoCoordinate destination;
	private final BaseMainMtripActivity main;

	LastLocationListener(final GeoCoordinate destination, final BaseMainMtripActivity main) {
		this.destination = destination;
		this.main = main;
	}

	@Override
	public final void onSuccess(final Location location) {
		// The fix is null when no location is known yet, and a screen that is finishing opens
		// nothing.
		if (location == null || main.isFinishing()) {
			return;
		}
		// Locale.US keeps a dot as the decimal mark, so a locale that uses commas can't break the
		// coordinate pairs.
		Navigator.openViewIntent(String.format(Locale.US, "https://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
				location.getLatitude(), location.getLongitude(), destination.getLatitude(), destination.getLongitude()), main);
	}
}
