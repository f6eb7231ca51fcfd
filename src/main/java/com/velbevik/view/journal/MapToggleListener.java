/*
 * Forwards a click on the journal's map toggle to GuideTripJournalActivity.onMapToggled, passing
 * the activity and the toggle button it was built with.
 */
package com.velbevik.view.journal;

import android.view.View;
import android.widget.ToggleButton;

final class MapToggleListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;
	private final ToggleButton button;

	MapToggleListener(GuideTripJournalActivity activity, ToggleButton button) {
		this.activity = activity;
		this.button = button;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onMapToggled(activity, button);
	}
}
