/*
 * Calls openMap on the activity given at construction for any click; the clicked view is ignored.
 */
package com.velbevik.view.trip;

import android.view.View;

/** The map icon: the trip's map. */
final class MapIconClickListener implements View.OnClickListener {
	private final TripActivitySwitchActivity activity;

	MapIconClickListener(TripActivitySwitchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.openMap();
	}
}
