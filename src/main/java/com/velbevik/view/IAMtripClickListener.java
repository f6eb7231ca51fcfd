package com.velbevik.view;

import android.view.View;

/**
 * Routes the guide button click to the owning activity's static handler.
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
        GuideIAMtripActivity.onGuideButtonClick(iaActivity);
    }

}
