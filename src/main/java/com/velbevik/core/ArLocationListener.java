package com.velbevik.core;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.Navigator;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.BaseMtripActivity;

/**
 * The location asked for augmented reality (request 45535): a location screen handles it as its
 * own location update; any other screen opens augmented reality.
 */
final class ArLocationListener implements OnSuccessListener<Location> {
	private final BaseMtripActivity main;

	ArLocationListener(final BaseMtripActivity main) {
		this.main = main;
	}

	@Override
	public final void onSuccess(final Location location) {
		if (main instanceof BaseLocationActivity) {
			((BaseLocationActivity) main).onLocationUpdate(-1, 45535, location);
		} else {
			Navigator.openAugmentedReality(main);
		}
	}
}
