/*
 * Forwards each geofence event to GeolocationService.enqueue, but only while the
 * IS_GEOFENCE_ACTIVED preference is true; otherwise the event is dropped. Any failure is passed to
 * AndroidUtils.reportException, so the receiver never throws.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.GeolocationService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A preference that was never written reads as false, so geofence events are ignored
            // until the flag has been stored as true.
            final boolean isGeoFenceActive = AppPreferences.getInstance( context ).getBoolean( "IS_GEOFENCE_ACTIVED", false );
            if( isGeoFenceActive == false){
                return;
            }
            GeolocationService.enqueue(context, intent );
        } catch ( Exception uuuuu ) {
            AndroidUtils.reportException( uuuuu, false );
        }
    }
}
