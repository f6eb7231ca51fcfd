/*
 * Declares a disk-backed event queue: events are written and counted, handed out as pending file
 * batches, moved to a sent target, deleted once sent, and checked for room under a size limit.
 */
package app.analytics.storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Events queued on disk until they are sent. */
public interface EventStore {
	void write(byte[] event) throws IOException;

	int size();

	void moveToSent(String target) throws IOException;

	List<File> getPendingBatch();

	void deleteSent(List<File> sentFiles);

	List<File> getSentFiles();

	void closeAndDelete();

	boolean isEmpty();

	boolean hasSpace(int dataSize, int maxSize);
}
