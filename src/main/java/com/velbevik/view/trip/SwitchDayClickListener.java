/*
 * Calls showSwitchDayDialog on the activity given at construction for any click; the clicked view
 * is ignored.
 */
package com.velbevik.view.trip;

import android.view.View;

/** Opens the day switch dialog. */
final class SwitchDayClickListener implements View.OnClickListener {
	private final TripActivitySwitchActivity activity;

	SwitchDayClickListener(TripActivitySwitchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showSwitchDayDialog();
	}
}
