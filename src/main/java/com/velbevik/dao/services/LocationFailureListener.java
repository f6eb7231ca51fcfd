/*
 * When a location task fails, this listener asks LocationService to request location updates.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;

final class LocationFailureListener implements OnFailureListener {

    private final LocationService service;

    public LocationFailureListener(LocationService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(Exception it) {
        this.service.requestLocationUpdates();
    }
}
