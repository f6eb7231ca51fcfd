/*
 * Opens GuideTripJournalMainActivity on an empty or a filled journal and checks which fragment it
 * shows. With no entry it must show AddContentDialog. Once a note is stored it must show the
 * fragment tagged CURRENT_FRAGMENT_LIST instead. The GuideDatabase rule and the reset of the
 * AppPaths singleton give each test its own data, and AsyncTasks run inline so loading finishes
 * during open.
 */
package com.velbevik.view.journal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velbevik.GuideDatabase;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.MapMarker;
import com.velbevik.view.fragment.trip2.AddContentDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** The journal home: empty, it offers the add menu; with a note, it shows the journal list. */
@RunWith(RobolectricTestRunner.class)
public class JournalHomeInUseTest {
	/**
	 * JUnit rule that provides the guide database around each test.
	 */
	@Rule
	public final GuideDatabase guide = new GuideDatabase();

	/** AppPaths keeps the first test's data dir, and with it that test's journal file: each test starts on its own. */
	@Before
	public void freshJournal() throws Exception {
		final Field instance = AppPaths.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Setting the static field to null drops the cached instance, so the next use builds it
		// again for this test.
		instance.set(null, null);
		// AsyncTask work runs on the calling thread, so the journal has loaded by the time open
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private GuideTripJournalMainActivity open() {
		final GuideTripJournalMainActivity activity = Robolectric.buildActivity(GuideTripJournalMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void emptyJournalOffersTheAddMenu() {
		final GuideTripJournalMainActivity activity = open();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AddContentDialog.class.toString()));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST"));
	}

	@Test
	public void storedNoteOpensTheJournalList() {
		final GuideTripJournalMainActivity first = open();
		// The test only needs an entry with a label and the current time; the constructor argument
		// is used as it stands.
		final MapMarker note = new MapMarker(2);
		note.label = "Sunset at Eagle Beach";
		note.setTimeMillis(System.currentTimeMillis());
		// updateEntry must return non-null for the note to count as stored before the second open.
		assertNotNull(first.getTripDao().updateEntry(note, first, TripDao.getInstance(first)));
		// A second activity is opened so the home chooses again, now with one stored note.
		final GuideTripJournalMainActivity activity = open();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(AddContentDialog.class.toString()));
	}
}
