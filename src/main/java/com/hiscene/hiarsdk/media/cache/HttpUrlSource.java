/*
 * Opens one GET for the whole remote video and hands its bytes in order to the proxy's download
 * loop, which calls open, length, read and close in that order.
 */
package com.hiscene.hiarsdk.media.cache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote video over HTTP from its start.
 */
public class HttpUrlSource {

    private final String url;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public HttpUrlSource(String url) {
        this.url = url;
    }

    public void open() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // Any other status, including 206 or an error page, fails open, so a 404 body never
        // reaches the cache.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        inputStream = new BufferedInputStream(connection.getInputStream());
    }

    /** The length that the server gave, or -1. */
    public long length() {
        // HttpURLConnection gives -1 when the header is missing or does not fit in an int.
        return connection.getContentLength();
    }

    /** Returns the number of bytes read, or -1 at the end. */
    public int read(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    public void close() {
        // Does nothing if open never got as far as creating the connection.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
