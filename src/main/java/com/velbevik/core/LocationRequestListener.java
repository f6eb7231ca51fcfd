package com.velbevik.core;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

/**
 * The location asked for "nearby" (request 45525): a location screen handles it as its own location
 * update; any other screen opens the nearby places.
 */
final class LocationRequestListener implements OnSuccessListener<Location> {
	private final BaseMtripActivity main;

	LocationRequestListener(final BaseMtripActivity main) {
		this.main = main;
	}

	@Override
	public final void onSuccess(final Location location) {
		if (main instanceof BaseLocationActivity) {
			((BaseLocationActivity) main).onLocationUpdate(-1, 45525, location);
		} else {
			NearbyDialogFragment.showNearby(main.getSupportFragmentManager());
		}
	}
}
