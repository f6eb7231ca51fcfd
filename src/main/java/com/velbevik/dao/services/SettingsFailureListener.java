package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * The location settings don't fit: the user is asked to change them.
 */
final class SettingsFailureListener implements OnFailureListener {

    private final BaseMtripActivity activity;

    SettingsFailureListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e) {
        LocationService.resolveLocationSettings(this.activity, e);
    }
}
