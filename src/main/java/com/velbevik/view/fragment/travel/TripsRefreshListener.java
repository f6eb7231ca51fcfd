/*
 * Swipe-to-refresh handler for TravelTripsFragment: stops any scroll, keeps the spinner shown,
 * then asks the fragment's host to refresh trips.
 */
package com.velbevik.view.fragment.travel;

import android.support.v4.widget.SwipeRefreshLayout;

final class TripsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final TravelTripsFragment fragment;

    public TripsRefreshListener(TravelTripsFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onRefresh() {
       fragment.recyclerView.stopScroll();
       fragment.swipeRefreshLayout.setRefreshing(true);
       fragment.notifyHostRefresh();
    }
}
