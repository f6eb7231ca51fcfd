/*
 * Passes the Play Services result of adding geofences to GeofenceRegisterTask.onGeofencesAdded,
 * along with the task that asked for them.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Registration of the geofences finished.
 */
final class GeofenceCompleteListener implements OnCompleteListener<Void> {

    private final GeofenceRegisterTask task;

    GeofenceCompleteListener(GeofenceRegisterTask task) {
        this.task = task;
    }

    @Override
    public final void onComplete(Task<Void> result) {
        // Success and failure both arrive here; onGeofencesAdded has to inspect the result.
        GeofenceRegisterTask.onGeofencesAdded(this.task, result);
    }
}
