/*
 * Forwards a click on its view to GuideVoyageActivity.showShipLocation on the activity given at
 * construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageThirdClickListener implements View.OnClickListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageThirdClickListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.showShipLocation();
    }
}
