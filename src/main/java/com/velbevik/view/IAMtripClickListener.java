package com.velbevik.view;

import android.view.View;

/**
 * Routes the settings button click to the owning activity.
 */
final class IAMtripClickListener implements View.OnClickListener {

    /**
     * Owning activity.
     */
    private final GuideIAMtripActivity iaActivity;

    public IAMtripClickListener(final GuideIAMtripActivity iaActivity) {
        this.iaActivity = iaActivity;
    }

    @Override
    public void onClick(final View v) {
        iaActivity.showMoreSettings();
    }

}
