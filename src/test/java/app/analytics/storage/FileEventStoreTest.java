/*
 * Checks FileEventStore in a temporary folder: writes survive reopening, closeAndDelete removes
 * the queue file, and moveToSent turns the whole queue into one sent file, which deleteSent
 * removes.
 */
package app.analytics.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileEventStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queuedEventsSurviveReopenAndMoveToSentAsOneBatch() throws Exception {
		File dir = tmp.getRoot();
		FileEventStore store = new FileEventStore(RuntimeEnvironment.getApplication(), dir, "events.tap", "sent");
		assertTrue(store.isEmpty());
		store.write("first".getBytes("UTF-8"));
		store.write("second".getBytes("UTF-8"));
		store.closeAndDelete();
		assertFalse(new File(dir, "events.tap").exists());

		store = new FileEventStore(RuntimeEnvironment.getApplication(), dir, "events.tap", "sent");
		store.write("a".getBytes("UTF-8"));
		store.write("bc".getBytes("UTF-8"));
		// Reopening without a close still finds both writes, so each write is already on disk.
		store = new FileEventStore(RuntimeEnvironment.getApplication(), dir, "events.tap", "sent");
		assertEquals(2, store.size());
		// header 4 + (4+1) + (4+2) = 15 bytes used
		assertTrue(store.hasSpace(5, 24));
		// With a limit of 24 bytes, 15 used + 4 + 5 = 24 still fits, while 15 + 4 + 6 = 25 does
		// not.
		assertFalse(store.hasSpace(6, 24));

		store.moveToSent("batch1");
		assertTrue(store.isEmpty());
		List<File> batch = store.getPendingBatch();
		assertEquals(1, batch.size());
		// The sent file keeps the header and both records, 15 bytes in total, as they were
		// written.
		assertEquals(15, Files.size(batch.get(0).toPath()));
		store.deleteSent(batch);
		assertTrue(store.getSentFiles().isEmpty());
	}
}
