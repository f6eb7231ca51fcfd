/*
 * Routes a click to GuideTripJournalActivity.onPublishClicked for the activity given at
 * construction; the clicked view is not used.
 */
package com.velbevik.view.journal;

import android.view.View;

final class PublishClickListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;

	PublishClickListener(GuideTripJournalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onPublishClicked(activity);
	}
}
