/*
 * Keeps the activity, access flag and request code of a map request. Once the location settings
 * check succeeds, it passes them to LocationService.startLocationServiceFor.
 */
package com.velbevik.dao.services;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * The location settings fit the map request: the location service is started.
 */
final class SettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

    private final BaseMtripActivity activity;

    private final boolean authorisedAccess;

    private final int requestCode;

    SettingsSuccessListener(BaseMtripActivity activity, boolean authorisedAccess, int requestCode) {
        this.activity = activity;
        this.authorisedAccess = authorisedAccess;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(LocationSettingsResponse response) {
        // The settings response itself is not used; only the stored request values are passed on.
        LocationService.startLocationServiceFor(this.activity, this.authorisedAccess, this.requestCode);
    }
}
