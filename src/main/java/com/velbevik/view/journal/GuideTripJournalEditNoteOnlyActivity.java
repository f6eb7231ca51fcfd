package com.velbevik.view.journal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.NoteEditDialog;

/**
 * Writes one journal note: the note editor over this screen, on the entry "facebook-session" names
 * (a new note when -1) at the time "KY_d" gives. A saved note comes back as RESULT_OK with its
 * "date"; closing the editor closes the screen.
 */
public class GuideTripJournalEditNoteOnlyActivity extends BaseMtripActivity implements NoteEditDialog.NoteSavedListener {

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
				if (f instanceof NoteEditDialog && !isChangingConfigurations()) {
					finish();
				}
			}
		}, false);
		if (savedInstanceState == null) {
			final NoteEditDialog editor = new NoteEditDialog();
			editor.setStyle(NoteEditDialog.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
			final Bundle args = new Bundle();
			args.putInt("facebook-session", getIntent().getIntExtra("facebook-session", -1));
			args.putLong("KY_d", getIntent().getLongExtra("KY_d", -1L));
			editor.setArguments(args);
			editor.show(getSupportFragmentManager(), NoteEditDialog.class.toString());
		}
	}

	/** The result handed back for the saved note. */
	protected Intent buildResult(long date) {
		return new Intent().putExtra("date", date);
	}

	@Override
	public final void onNoteSaved(int localId, long date) {
		setResult(RESULT_OK, buildResult(date));
	}

	@Override
	public final void handleBackPressed() {
		finish();
	}
}
