/*
 * Forwards a click on its view to the static GuideYourAgencyActivity.showAbout, passing the
 * activity given at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideYourAgencyClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;

    public GuideYourAgencyClickListener(GuideYourAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.showAbout(activity);
    }
}
