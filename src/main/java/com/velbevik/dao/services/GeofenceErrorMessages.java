/*
 * Maps the exception from a geofencing call to a string resource. The lookup uses its
 * GeofenceStatusCodes status code.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.aruba.guide.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Text of a geofencing error.
 */
final class GeofenceErrorMessages {

    static String getErrorString(Context context, Exception e) {
        // An exception that isn't an ApiException gets code -1. That matches no case and yields
        // the unknown-error text, as does any status code not listed.
        int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
        switch (code) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            default:
                return context.getString(R.string.unknown_geofence_error);
        }
    }
}
