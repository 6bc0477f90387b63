/*
 * The storage contract that HttpProxyCache fills and reads: writes only extend the end, reads take
 * any offset already filled, and completion is one-way.
 */
package com.hiscene.hiarsdk.media.cache;

import java.io.IOException;

/**
 * Bytes of one video, filled from the start and read at any offset below available().
 */
public interface Cache {

    long available() throws IOException;

    int read(byte[] buffer, long offset, int length) throws IOException;

    void append(byte[] data, int length) throws IOException;

    /** Called once every byte is in: the cache is then whole. */
    void complete() throws IOException;

    boolean isCompleted();

    void close();
}
