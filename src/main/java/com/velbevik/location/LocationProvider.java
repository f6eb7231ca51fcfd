package com.velbevik.location;

import android.location.Location;

/**
 * Holds the last location fix that the location service received, for every screen to read.
 */
public final class LocationProvider {

    private static final LocationProvider instance = new LocationProvider();

    private Location lastLocation;

    public static LocationProvider getInstance() {
        return instance;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    /**
     * A null fix keeps the last known location.
     */
    public synchronized void setLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
    }
}
