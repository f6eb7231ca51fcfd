/*
 * Keeps the activity, request code and callback of an activity's last-location request. On success
 * it hands them and the location to LocationService.onActivityLastLocation, which hides the
 * waiting dialog.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * Last known location for an activity request; the waiting dialog opened by the request is hidden.
 */
final class LastLocationSuccessListener implements OnSuccessListener<Location> {

    private final BaseMtripActivity activity;

    private final int requestCode;

    private final OnSuccessListener<Location> callback;

    LastLocationSuccessListener(BaseMtripActivity activity, int requestCode, OnSuccessListener<Location> callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Location location) {
        // Runs only on success; the location may still be null when none is known.
        LocationService.onActivityLastLocation(this.activity, this.requestCode, true, this.callback, location);
    }
}
