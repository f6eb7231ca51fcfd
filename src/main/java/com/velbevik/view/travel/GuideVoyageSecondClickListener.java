/*
 * Forwards a click on its view to GuideVoyageActivity.openMyTrips on the activity given at
 * construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageSecondClickListener implements View.OnClickListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageSecondClickListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.openMyTrips();
    }
}
