package app.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Elements appended to a file: a 4-byte element count, then each element as a 4-byte length and
 * its bytes. The count is written after the element, so an add cut short leaves the queue as it was.
 */
public class QueueFile implements Closeable {
	private static final int HEADER_LENGTH = 4;
	private final RandomAccessFile file;
	private int count;
	private long end;

	public QueueFile(File path) throws IOException {
		file = new RandomAccessFile(path, "rw");
		if (file.length() < HEADER_LENGTH) {
			file.setLength(0);
			file.writeInt(0);
		}
		file.seek(0);
		count = file.readInt();
		end = HEADER_LENGTH;
		for (int i = 0; i < count; i++) {
			file.seek(end);
			end += 4 + file.readInt();
		}
	}

	public synchronized void add(byte[] data) throws IOException {
		file.seek(end);
		file.writeInt(data.length);
		file.write(data);
		end += 4 + data.length;
		count++;
		file.seek(0);
		file.writeInt(count);
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}

	/** Whether an element of dataSize bytes still fits in a file of at most maxSize bytes. */
	public synchronized boolean hasSpaceFor(int dataSize, int maxSize) {
		return end + 4 + dataSize <= maxSize;
	}

	@Override
	public synchronized void close() throws IOException {
		file.close();
	}
}
