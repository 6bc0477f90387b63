/*
 * Stores the download in a RandomAccessFile that every method reaches under the object's monitor,
 * because reads and appends share one file pointer. The constructor truncates the .download file.
 * append grows it while read and available serve the proxy. complete renames the file to its
 * target and reopens it read-only.
 */
package com.hiscene.hiarsdk.media.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps the cache in a temporary file beside the given one, which gets the given name only once
 * complete, so that an existing file is always a whole video.
 */
public class FileCache implements Cache {

    private final File file;
    private final File tempFile;
    private RandomAccessFile dataFile;
    private boolean completed;

    /** A partial file left from an earlier download is started over. */
    public FileCache(File file) throws IOException {
        this.file = file;
        this.tempFile = new File(file.getPath() + ".download");
        file.getParentFile().mkdirs();
        dataFile = new RandomAccessFile(tempFile, "rw");
        // Truncating drops bytes left by an earlier run, so available() starts at zero and always
        // equals what this download appended.
        dataFile.setLength(0);
    }

    @Override
    public synchronized long available() throws IOException {
        return dataFile.length();
    }

    @Override
    public synchronized int read(byte[] buffer, long offset, int length) throws IOException {
        dataFile.seek(offset);
        return dataFile.read(buffer, 0, length);
    }

    @Override
    public synchronized void append(byte[] data, int length) throws IOException {
        // Seeking to the end is needed because read moves the same pointer to wherever the last
        // reader stopped.
        dataFile.seek(dataFile.length());
        dataFile.write(data, 0, length);
    }

    @Override
    public synchronized void complete() throws IOException {
        close();
        if (!tempFile.renameTo(file)) {
            throw new IOException("Cannot rename " + tempFile + " to " + file);
        }
        // Reopened read-only, so reads keep working after completion while any further append
        // throws.
        dataFile = new RandomAccessFile(file, "r");
        completed = true;
    }

    @Override
    public synchronized boolean isCompleted() {
        return completed;
    }

    @Override
    public synchronized void close() {
        try {
            dataFile.close();
        } catch (IOException ignored) {
        }
    }
}
