/*
 * Forwards a click on its view to the static GuideLoadVoyageActivity.showCreateTravel, passing the
 * activity given at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class LoadVoyageClickListener implements View.OnClickListener {

    private final GuideLoadVoyageActivity activity;

    public LoadVoyageClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.showCreateTravel(activity);
    }
}
