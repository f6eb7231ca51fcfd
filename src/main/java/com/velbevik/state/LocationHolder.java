package com.velbevik.state;

import android.location.Location;

/** The last location shown by the nearby screens. */
public final class LocationHolder {
	private static final LocationHolder INSTANCE = new LocationHolder();

	public Location location;

	public static LocationHolder getInstance() {
		return INSTANCE;
	}
}
