/*
 * Drives GuideTripJournalEditNoteOnlyActivity through its NoteEditDialog. Each test opens the
 * activity, finds the editor by its class tag, presses save and idles the main looper. A note with
 * text must finish the activity with RESULT_OK, a positive date extra and stored entries. A blank
 * note must finish with RESULT_CANCELED and leave the number of stored dates unchanged.
 */
package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.journal.NoteEditDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuideTripJournalEditNoteOnlyActivityTest {

	@Before
	public void runTasksInline() {
		// Makes AsyncTask work run on the calling thread, so the storage work triggered by save is
		// done before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private GuideTripJournalEditNoteOnlyActivity open() {
		final GuideTripJournalEditNoteOnlyActivity activity = Robolectric.buildActivity(GuideTripJournalEditNoteOnlyActivity.class,
				new Intent().putExtra("facebook-session", -1).putExtra("KY_d", -1L)).setup().get();
		// Runs the main-thread work queued during setup, so the editor dialog is in place before
		// the tests look it up.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private View editor(GuideTripJournalEditNoteOnlyActivity activity) {
		// The editor is looked up again on each call, so each use reads the dialog as it is now.
		return activity.getSupportFragmentManager().findFragmentByTag(NoteEditDialog.class.toString()).getView();
	}

	@Test
	public void savedNoteIsStoredAndItsDateComesBack() {
		final GuideTripJournalEditNoteOnlyActivity activity = open();
		((EditTextMtrip) editor(activity).findViewById(R.id.noteET)).setText("Sunset at Eagle Beach");
		editor(activity).findViewById(R.id.saveBtn).performClick();
		// Lets the save's posted work and the finish run before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Any positive value passes, while -1 is the default returned when the extra is missing.
		assertTrue(shadowOf(activity).getResultIntent().getLongExtra("date", -1L) > 0);
		assertTrue(activity.getTripDao().hasEntries());
	}

	@Test
	public void blankNoteClosesWithoutSaving() {
		final GuideTripJournalEditNoteOnlyActivity activity = open();
		// Day count taken before the click, to prove the blank save adds none.
		final int days = activity.getTripDao().getDates().size();
		editor(activity).findViewById(R.id.saveBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(days, activity.getTripDao().getDates().size());
	}
}
