/*
 * A click calls GuideTripJournalActivity.onAddEntryClicked for the activity given at construction;
 * the clicked view is unused.
 */
package com.velbevik.view.journal;

import android.view.View;

final class AddEntryListener implements View.OnClickListener {
	private final GuideTripJournalActivity activity;

	AddEntryListener(GuideTripJournalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		GuideTripJournalActivity.onAddEntryClicked(activity);
	}
}
