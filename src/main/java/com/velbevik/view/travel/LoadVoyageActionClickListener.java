/*
 * Forwards a click on its view to the static GuideLoadVoyageActivity.requestApproval, passing the
 * activity given at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class LoadVoyageActionClickListener implements View.OnClickListener {

    private final GuideLoadVoyageActivity activity;

    public LoadVoyageActionClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.requestApproval(activity);
    }
}
