/*
 * Buffers serialized analytics events in a queue file on disk and rotates it into a separate sent
 * directory. Events are appended through write, and size, isEmpty and hasSpace report on the live
 * queue. moveToSent copies the whole queue file into the sent directory under a given name,
 * deletes it and opens a new empty queue at the same path. getPendingBatch and getSentFiles read
 * the sent directory, and deleteSent removes the files passed to it.
 */
package app.analytics.storage;

import app.common.CommonUtils;
import app.common.QueueFile;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileEventStore implements EventStore {
    private final Context context;
    private final File directory;
    /**
     * Not final: moveToSent closes this queue and replaces it with a fresh one on the same file.
     */
    private QueueFile queue;
    private final File queueFile;
    private File sentDirectory;
    private final String sentDirName;

    /**
     * Opens the queue file inside directory, and creates the sent subdirectory, with any missing
     * parents, when it is absent.
     */
    public FileEventStore(Context context, File directory, String queueFileName, String sentDirName) throws IOException {
        this.context = context;
        this.directory = directory;
        this.sentDirName = sentDirName;
        this.queueFile = new File(this.directory, queueFileName);
        this.queue = new QueueFile(this.queueFile);
        this.sentDirectory = new File(this.directory, this.sentDirName);
        if (!this.sentDirectory.exists()) {
            this.sentDirectory.mkdirs();
        }
    }

    @Override
    public final void write(byte[] event) throws IOException {
        this.queue.add(event);
    }

    @Override
    public final int size() {
        return this.queue.size();
    }

    @Override
    public final void moveToSent(String target) throws IOException {
        // Closing first lets the raw queue file be read as a plain byte stream and then deleted
        // while no QueueFile holds it open.
        this.queue.close();
        File queueFile = this.queueFile;
        File targetPath = new File(this.sentDirectory, target);
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        try {
            fileInputStream = new FileInputStream(queueFile);
            // Goes through openOutput so that a subclass can change how the sent copy is written.
            outputStream = openOutput(targetPath);
            byte[] buffer = new byte[1024];
            CommonUtils.copyStream(fileInputStream, outputStream, buffer);
        } finally {
            CommonUtils.closeQuietly((Closeable) fileInputStream);
            CommonUtils.closeQuietly((Closeable) outputStream);
            // The delete sits in finally, so it runs whether or not the copy succeeded; on success
            // the next statement recreates an empty queue at the same path.
            queueFile.delete();
        }
        // Start a fresh queue file after its contents were moved
        this.queue = new QueueFile(this.queueFile);
    }

    /**
     * Not final, so a subclass may override it to wrap or redirect the output for a sent file.
     */
    public OutputStream openOutput(File target) throws IOException {
        return new FileOutputStream(target);
    }

    @Override
    public final List<File> getPendingBatch() {
        // Returns at most one sent file per batch
        List<File> sentFiles = new ArrayList<File>();
        File[] fileArr = this.sentDirectory.listFiles();
        int length = fileArr.length;
        int i = 0;
        // The loop adds the first listed file and then breaks at once, so the list holds one file,
        // or none when the directory is empty; which file comes first follows listFiles order,
        // which is unspecified.
        while (true) {
            if (i < length) {
                sentFiles.add(fileArr[i]);
                if (sentFiles.size() <= 0) {
                    i++;
                } else {
                    break;
                }
            }
            break;
        }
        return sentFiles;
    }

    @Override
    public final void deleteSent(List<File> sentFiles) {
        // Each file is deleted in turn; the result of delete is not checked, so a file that cannot
        // be removed stays and can be listed again by getPendingBatch.
        Iterator<File> it = sentFiles.iterator();
        while (true) {
            if (it.hasNext()) {
                File sentFile = it.next();
                Context context = this.context;
                Object[] fArr = new Object[1];
                fArr[0] = sentFile.getName();
                String.format("deleting sent analytics file %s", fArr);
                CommonUtils.logDebug(context);
                sentFile.delete();
            } else {
                return;
            }
        }
    }

    @Override
    public final List<File> getSentFiles() {
        // Lists every file in the sent directory, unlike getPendingBatch, which returns at most
        // one.
        return Arrays.asList(this.sentDirectory.listFiles());
    }

    @Override
    public final void closeAndDelete() {
        try {
            // A failed close is ignored so that the queue file is still deleted afterwards.
            this.queue.close();
        } catch (IOException e) {
        }
        this.queueFile.delete();
    }

    @Override
    public final boolean isEmpty() {
        return this.queue.isEmpty();
    }

    @Override
    public final boolean hasSpace(int dataSize, int maxSize) {
        return this.queue.hasSpaceFor(dataSize, maxSize);
    }
}
