package com.velbevik.view.trip;

import android.support.v4.widget.SwipeRefreshLayout;

/** A pull on the trip list fetches the trips again (the pull shows its own spinner). */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final LoadTripActivity activity;

	RefreshListener(LoadTripActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		LoadTripActivity.reloadTrips(activity);
	}
}
