/*
 * Reschedules the location job after a device reboot, provided geofencing was switched on
 * beforehand. Any other action, or a false IS_GEOFENCE_ACTIVED preference, does nothing, and
 * exceptions are reported instead of thrown.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.LocationJobService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final boolean isGeofenceActive = AppPreferences.getInstance( context ).getBoolean( "IS_GEOFENCE_ACTIVED", false );
            // The action string is compared as a constant first, so a null action simply fails the
            // test; the flag passed to scheduleJob is always true here.
            if( isGeofenceActive && "android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ){
                LocationJobService.scheduleJob( context, isGeofenceActive );
            }
        } catch ( Exception uuuuu ) {
            AndroidUtils.reportException( uuuuu, false );
        }
    }
}
