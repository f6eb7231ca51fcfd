/*
 * Rebuilds and registers the manager's geofences. doInBackground queries points of interest near
 * manager.currentLocation and fills manager.geofences with one circular fence per valid row.
 * onPostExecute then runs on the main thread and submits the list to the GeofencingClient under
 * the manager's shared PendingIntent. Preferences are read both before and after the query, so
 * deactivation or an error flag set meanwhile empties the list and skips registration.
 * onGeofencesAdded shows a failed add as a Toast.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;

import org.mapsforge.geo.GeoCoordinate;

final class GeofenceRegisterTask extends AsyncTask<Void, Void, Boolean> {

    final GeofenceManager manager;

    GeofenceRegisterTask(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    protected final Boolean doInBackground(Void... args) {
        return queryGeofencePoints();
    }

    @Override
    @SuppressLint({"MissingPermission"})
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // Fences are registered only when the query produced at least one fence and location
            // permission is present.
            if (result && AndroidUtils.hasLocationPermission(this.manager.context)) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // Initial trigger 1 is GeofencingRequest.INITIAL_TRIGGER_ENTER, so a device
                // already inside a fence gets an enter event right away.
                builder.setInitialTrigger(1);
                builder.addGeofences(this.manager.geofences);
                this.manager.geofencingClient.addGeofences(builder.build(), this.manager.getGeofencePendingIntent())
                        .addOnCompleteListener(new GeofenceCompleteListener(this));
            }
        }
        catch(Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    private Boolean queryGeofencePoints() {
        this.getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            TripDao tripDao = TripDao.getInstance(this.manager.context);
            AppPreferences appPreferences = AppPreferences.getInstance(this.manager.context);
            // Despite its name, this variable holds the IS_GEOFENCE_ACTIVED preference, and it
            // also picks the transition type below.
            boolean isInsideGeofence = appPreferences.getBoolean("IS_GEOFENCE_ACTIVED", false);

            // Transition 1 is Geofence.GEOFENCE_TRANSITION_ENTER. The 0 case only occurs when the
            // next check returns early, so every fence built below uses enter.
            int transition = isInsideGeofence? 1: 0;

            boolean isGeofenceAsIssue = false;
            // Never if disabled, error returned or geofence disabled
            if (!isInsideGeofence || (isGeofenceAsIssue = appPreferences.getBoolean("IS_GEOFENCE_AS_ISSUE", false))) {
                // Whenever geofencing is off or flagged, this clears ZGEOFENCE_NOTIFIED on every
                // point that has it set.
                tripDao.execSQL("update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1");
                return false;
            }

            // No subject: disable geofencing and stop
            if (!GuideSubject.hasSubjects(tripDao)) {
                // isGeofenceAsIssue is false at this point, since the short-circuit above assigned
                // it false, so this turns IS_GEOFENCE_ACTIVED off.
                appPreferences.putBoolean("IS_GEOFENCE_ACTIVED", isGeofenceAsIssue);
                return false;
            }

            // currentLocation is set in GeofenceManager.updateGeofences before the removal; the
            // query needs it as its centre.
            if (this.manager.currentLocation == null) {
                return false;
            }

            GeoCoordinate geoCoordinate = new GeoCoordinate(this.manager.currentLocation);
            cursor = PointOfInterest.queryNearbyPois(geoCoordinate, tripDao);

            // Cleared before refilling so that fences from an earlier run do not remain. If the
            // query throws after this, the catch returns based on what was added so far.
            this.manager.geofences.clear();

            float radius = (float)SettingsManager.fromContext(this.manager.context).zoomLevel;
            // Same radius rule as in GeofenceManager: the stored value or the zoom level, never
            // below 10.
            float radius2 = Math.max(10.0F, appPreferences.getFloat("GEOFENCE_RADIUS_KEY", radius));


            while (cursor != null
                    && cursor.moveToNext()
                    && this.manager.currentLocation != null
                    && this.manager.geofences != null) {

                double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

                // Rows whose coordinates fail MapUtils.isValidCoordinate get no fence.
                if (MapUtils.isValidCoordinate(latitude, longitude)) {
                    // The request id is the row's _id as text, so row 42 gives "42". Each fence
                    // expires after 21600000 ms, which is six hours.
                    Geofence geofence = new Geofence.Builder()
                            .setRequestId("" + cursor.getInt(cursor.getColumnIndex("_id")))
                            .setCircularRegion(latitude, longitude, radius2)
                            .setExpirationDuration(21600000L)
                            .setTransitionTypes(transition)
                            .build();
                    this.manager.geofences.add(geofence);
                }
            }

            // Read again after the query with false defaults. If geofencing was turned off or
            // flagged while the query ran, the list is emptied and nothing gets registered.
            boolean isInsideGeofence2 = appPreferences.getBoolean("IS_GEOFENCE_ACTIVED", isGeofenceAsIssue);
            boolean isGeofenceAsIssue2 = appPreferences.getBoolean("IS_GEOFENCE_AS_ISSUE", isGeofenceAsIssue);

            if (!isInsideGeofence2 || isGeofenceAsIssue2) {
                this.manager.geofences.clear();
            }

            return !this.manager.geofences.isEmpty();

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            // On failure the task still reports whether any fences were collected, so a partial
            // list can still be registered.
            return !this.manager.geofences.isEmpty();
        } finally {
            // Runs on every path; on the early returns the cursor is still null.
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Receives the outcome of the add call. Success needs no action, while a failure shows the
     * error text as a long Toast.
     */
    static void onGeofencesAdded(GeofenceRegisterTask registerTask, Task task) {
        if (task.isSuccessful()) {
            AndroidUtils.noOp();
            return;
        }
        String message = GeofenceErrorMessages.getErrorString(registerTask.manager.context, task.getException());
        Toast.makeText(registerTask.manager.context, message, Toast.LENGTH_LONG).show();
        "onResult ".concat(String.valueOf(message));
        AndroidUtils.noOp();
    }
}
