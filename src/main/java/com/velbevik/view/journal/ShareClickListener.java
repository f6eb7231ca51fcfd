/*
 * Routes a click to GuideTripJournalActivity.onShareClicked for the activity given at
 * construction; the clicked view is not used.
 */
package com.velbevik.view.journal;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;

	ShareClickListener(GuideTripJournalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onShareClicked(activity);
	}
}
