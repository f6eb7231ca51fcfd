package com.velbevik.view.journal;

import android.content.Intent;

/** The note editor opened for a POI; the result also names the POI ("ID_POI_KEY"). */
public final class GuideTripJournalEditNoteActivity extends GuideTripJournalEditNoteOnlyActivity {

	@Override
	protected final Intent buildResult(long date) {
		return super.buildResult(date).putExtra("ID_POI_KEY", getIntent().getIntExtra("ID_POI_KEY", -1));
	}
}
