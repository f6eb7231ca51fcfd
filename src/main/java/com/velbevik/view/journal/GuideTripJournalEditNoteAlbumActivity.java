package com.velbevik.view.journal;

/** The journal album opened from the note editor; going back tells the editor to reload. */
public final class GuideTripJournalEditNoteAlbumActivity extends GuideTripJournalAlbumActivity {

	@Override
	public final void handleBackPressed() {
		setResult(RESULT_OK);
		super.handleBackPressed();
	}
}
