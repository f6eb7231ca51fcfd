package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Routes a swipe-to-refresh gesture to the owning activity: the guide list loads again.
 */
final class IAMtripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Owning activity.
     */
    private final GuideIAMtripActivity iaActivity;

    public IAMtripRefreshListener(final GuideIAMtripActivity iaActivity) {
        this.iaActivity = iaActivity;
    }

    @Override
    public void onRefresh() {
        iaActivity.reloadGuides(false);
    }

}
