/*
 * Receives the result of a successful Play services task and passes it, cast to Location, to
 * GuideVoyageActivity.onLastLocation; a non-Location result makes the cast throw.
 */
package com.velbevik.view.travel;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

final class GuideVoyageLocationListener implements OnSuccessListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageLocationListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        activity.onLastLocation((Location)result);
    }
}
