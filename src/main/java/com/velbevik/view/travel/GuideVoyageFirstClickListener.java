/*
 * Forwards a click on its view to GuideVoyageActivity.openSettings on the activity given at
 * construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageFirstClickListener implements View.OnClickListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageFirstClickListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.openSettings();
    }
}
