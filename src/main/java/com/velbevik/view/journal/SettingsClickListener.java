/*
 * Routes a click to GuideTripJournalActivity.onSettingsClicked for the activity given at
 * construction; the clicked view is not used.
 */
package com.velbevik.view.journal;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;

	SettingsClickListener(GuideTripJournalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onSettingsClicked(activity);
	}
}
