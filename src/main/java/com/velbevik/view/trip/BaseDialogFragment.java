package com.velbevik.view.trip;

import android.view.View;

/** The accommodation button: where the accommodation comes from. */
final class BaseDialogFragment implements View.OnClickListener {
	private final TripGeniusActivity activity;

	BaseDialogFragment(TripGeniusActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		TripGeniusActivity.showAccommodationDialog(activity);
	}
}
