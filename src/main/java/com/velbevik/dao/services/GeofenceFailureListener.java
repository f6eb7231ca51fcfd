package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Removing the old geofences failed: the error is shown.
 */
final class GeofenceFailureListener implements OnFailureListener {

    private final GeofenceManager manager;

    GeofenceFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(Exception e) {
        GeofenceManager.showGeofenceError(this.manager, e);
    }
}
