package com.velbevik.view.journal;

import com.velbevik.Navigator;

/** Journal home, outside edit mode: the journal plus the camera entry of the add menu; back goes to the guide. */
public class GuideTripJournalMainActivity extends GuideTripJournalActivity {

	@Override
	public final void handleBackPressed() {
		Navigator.startGuideActivity(this);
	}

	@Override
	public final void onDialogAction(int action, int dialogId) {
		if (action == 1044 && dialogId == 12111114) {
			Navigator.takePicture(this);
			return;
		}
		super.onDialogAction(action, dialogId);
	}

	@Override
	public final void onJournalDeleted() {
		handleBackPressed();
	}
}
