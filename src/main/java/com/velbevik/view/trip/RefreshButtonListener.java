package com.velbevik.view.trip;

import android.view.View;

/** The refresh button: the spinner shows and the trips are fetched again. */
final class RefreshButtonListener implements View.OnClickListener {
	private final LoadTripActivity activity;

	RefreshButtonListener(LoadTripActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		LoadTripActivity.refreshTrips(activity);
	}
}
