package com.velbevik.view.trip;

import android.view.View;

/** Reorders the day, from the current location or by hand. */
final class ReorderClickListener implements View.OnClickListener {
	private final TripActivitySwitchActivity activity;

	ReorderClickListener(TripActivitySwitchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.onReorderClicked();
	}
}
