/*
 * Routes a click to GuideTripJournalActivity.onTakePictureClicked for the activity given at
 * construction; the clicked view is not used.
 */
package com.velbevik.view.journal;

import android.view.View;

final class TakePictureListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;

	TakePictureListener(GuideTripJournalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onTakePictureClicked(activity);
	}
}
