/*
 * Forwards a click on its view to the static GuideLoadVoyageActivity.showSettings, passing the
 * activity given at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class LoadVoyageOptionClickListener implements View.OnClickListener {

    private final GuideLoadVoyageActivity activity;

    public LoadVoyageOptionClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.showSettings(activity);
    }
}
