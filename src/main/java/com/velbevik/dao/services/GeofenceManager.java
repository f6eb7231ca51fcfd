/*
 * Keeps geofences around the user's position in step with preferences. updateGeofences decides
 * whether a refresh is due and removes every geofence registered under the shared PendingIntent.
 * On success, GeofenceSuccessListener starts a GeofenceRegisterTask that rebuilds the list from
 * nearby points of interest. The geofences list, currentLocation, lastLocation and geofenceTask
 * are package-visible state shared with those helpers. IS_GEOFENCE_AS_ISSUE is set before the
 * removal and cleared on its success, and while it stays set updateGeofences returns early.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

import java.util.ArrayList;

public final class GeofenceManager {

    Context context;

    Location currentLocation;

    protected ArrayList<Geofence> geofences;

    final GeofencingClient geofencingClient;

    AsyncTask<Void, Void, Boolean> geofenceTask;

    private PendingIntent pendingIntent;

    Location lastLocation;

    public GeofenceManager(Context context) {
        this.geofences = new ArrayList();
        // Only the application context is kept, so the manager holds no reference to the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    public final void updateGeofences(Location location) {
        this.getClass().getName();
        new Diagnostics();
        try {
            AppPreferences appPreferences = AppPreferences.getInstance(this.context);
            boolean isGeofenceActived = appPreferences.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (!isGeofenceActived) {
                return;
            }

            boolean isGeofenceAsIssue = appPreferences.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
            if (isGeofenceAsIssue) {
                return;
            }

            float radius = (float)SettingsManager.fromContext(this.context).zoomLevel;
            // The stored radius defaults to the SettingsManager zoom level and is floored at 10.
            // For example, a stored 4 becomes 10 and a stored 50 stays 50.
            float radius2 = Math.max(10.0F, appPreferences.getFloat("GEOFENCE_RADIUS_KEY", radius));

            // The default is isGeofenceAsIssue, which is always false here because the check above
            // returned when it was true.
            boolean isGeofenceRegistred = appPreferences.getBoolean("IS_GEOFENCE_REGISTRED", isGeofenceAsIssue);


            // A refresh happens when nothing is registered yet, when no previous location exists,
            // or when the user moved at least half the radius. With radius2 = 100, moving 49 m
            // keeps the current fences, while moving 50 m rebuilds them.
            if (!isGeofenceRegistred || radius2 <= 0
                    || this.lastLocation == null
                    || this.lastLocation.distanceTo(location) >= radius2 / 2) {

                this.currentLocation = location;
                // isGeofenceActived is true at this point, so this marks a removal as in flight.
                // GeofenceSuccessListener sets it back to false.
                appPreferences.putBoolean("IS_GEOFENCE_AS_ISSUE", isGeofenceActived);

                // Delete all registred geofence
                this.geofencingClient.removeGeofences(this.getGeofencePendingIntent())
                        .addOnSuccessListener(new GeofenceSuccessListener(this, appPreferences, location))
                        .addOnFailureListener(new GeofenceFailureListener(this));
            }
        }
        catch(Exception e) {
            // Any failure is only reported, so callers never see an exception from
            // updateGeofences.
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Created once and cached, so removal and registration both use the same PendingIntent. The
     * fences added by GeofenceRegisterTask are therefore the ones removed on the next refresh.
     */
    final PendingIntent getGeofencePendingIntent() {
        if (this.pendingIntent != null) {
            return this.pendingIntent;
        }

        Intent intent = new Intent(this.context, GeofenceBroadcastReceiver.class);
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return this.pendingIntent;
    }

    /**
     * Cancels a running registration task and drops the cached PendingIntent and the context
     * reference.
     */
    public final void release() {
        if (this.geofenceTask != null) {
            this.geofenceTask.cancel(true);
        }

        this.pendingIntent = null;
        this.context = null;
    }

    public final void clearLastLocation() {
        // With lastLocation gone, the next updateGeofences call refreshes regardless of the
        // distance moved.
        this.lastLocation = null;
    }

    /**
     * Turns a geofencing exception into text via GeofenceErrorMessages and shows it as a long
     * Toast on the manager's context.
     */
    static void showGeofenceError(GeofenceManager manager, Exception exception) {
        String message = GeofenceErrorMessages.getErrorString(manager.context, exception);
        Toast.makeText(manager.context, message, Toast.LENGTH_LONG).show();
    }

}
