/*
 * Forwards a click on its view to GuideVoyageActivity.toggleShipLocation on the activity given at
 * construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageFourthClickListener implements View.OnClickListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageFourthClickListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.toggleShipLocation();
    }
}
