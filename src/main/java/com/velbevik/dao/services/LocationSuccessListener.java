/*
 * Forwards the result of a successful location task, cast to Location, to
 * LocationService.handleLastLocation together with the mode given at construction.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.Diagnostics;

final class LocationSuccessListener implements OnSuccessListener {

    private final LocationService service;

    private final Diagnostics tracer;

    private final int mode;

    public LocationSuccessListener(LocationService service, Diagnostics tracer, int mode) {
        this.service = service;
        this.tracer = tracer;
        this.mode = mode;
    }

    @Override
    public final void onSuccess(Object o) {
        // The cast is unchecked, and a null result is passed through as null.
        LocationService.handleLastLocation(this.service, this.mode, (Location) o);
    }
}
