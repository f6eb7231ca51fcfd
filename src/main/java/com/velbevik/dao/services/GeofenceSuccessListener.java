/*
 * Runs after GeofenceManager has removed the previously registered geofences. It clears the error
 * flag, cancels any running registration task, and then either empties the manager's list or
 * starts a new GeofenceRegisterTask, depending on activation and whether a current location is
 * known. Finally it marks geofences as registered and stores its location as the manager's
 * lastLocation, which feeds the distance check in updateGeofences.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;

final class GeofenceSuccessListener implements OnSuccessListener {

    private final GeofenceManager manager;

    private final AppPreferences preferences;

    private final Location location;

    public GeofenceSuccessListener(GeofenceManager manager, AppPreferences preferences, Location location) {
        this.manager = manager;
        this.preferences = preferences;
        this.location = location;
    }

    @Override
    public final void onSuccess(Object o) {
        // Cleared first so that GeofenceRegisterTask, which checks this flag before and after its
        // query, is not stopped by the flag updateGeofences set before removal.
        this.preferences.putBoolean("IS_GEOFENCE_AS_ISSUE", false);
        this.manager.getClass().getName();
        new Diagnostics();
        try {
            if (this.manager.geofenceTask != null) {
                this.manager.geofenceTask.cancel(true);
            }

            boolean isGeofenceActived = AppPreferences.getInstance(this.manager.context).getBoolean("IS_GEOFENCE_ACTIVED", false);

            // Never if disabled, error returned or geofence disabled
            if (!isGeofenceActived) {
                // Clear records
                if (this.manager.geofences != null) {
                    this.manager.geofences.clear();
                }
            } else if (this.manager.currentLocation == null) {

                // Clear records
                if (this.manager.geofences != null) {
                    this.manager.geofences.clear();
                }
            } else {
                if (this.manager.geofenceTask != null) {
                    // isGeofenceActived is true in this branch, so this is another cancel(true),
                    // like the one above.
                    this.manager.geofenceTask.cancel(isGeofenceActived);
                }

                this.manager.geofenceTask = new GeofenceRegisterTask(this.manager).execute();
            }

        } catch(Exception e) {
            AndroidUtils.reportException(e, false);
        }

        // Set even when the list was cleared or an exception was reported. From then on,
        // updateGeofences refreshes only on distance moved, unless clearLastLocation is called.
        this.preferences.putBoolean("IS_GEOFENCE_REGISTRED", true);
        this.manager.lastLocation = this.location;
    }
}
