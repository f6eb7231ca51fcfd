/*
 * Forwards a swipe-to-refresh gesture from a SwipeRefreshLayout to
 * GuideVoyageActivity.onRefreshRequested on the activity given at construction.
 */
package com.velbevik.view.travel;

import android.support.v4.widget.SwipeRefreshLayout;

final class GuideVoyageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final GuideVoyageActivity activity;

    public GuideVoyageRefreshListener(GuideVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.onRefreshRequested();
    }
}
