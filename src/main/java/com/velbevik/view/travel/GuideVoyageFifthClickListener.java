/*
 * Forwards a click on its view to GuideVoyageActivity.showDirectionsToShip on the activity given
 * at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageFifthClickListener implements View.OnClickListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageFifthClickListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.showDirectionsToShip();
    }
}
