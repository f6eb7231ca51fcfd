/*
 * Handles swipe-to-refresh on the suggested itinerary screen by showing the spinner, clearing the
 * error state and running the activity's refresh runnable.
 */
package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class SuggestedItineraryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryRefreshListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // Read before setRefreshing(true), so it tells whether a refresh was already showing; if
        // so the runnable is posted 250 ms later instead of run at once.
        boolean b = this.activity.mSwipeRefreshWidget.isRefreshing();
        this.activity.mSwipeRefreshWidget.setRefreshing(true);
        activity.cleanError();
        if (b) {
            activity.handler.postDelayed(activity.refreshRunnable, 250);
        } else {
            activity.refreshRunnable.run();
        }
    }
}
