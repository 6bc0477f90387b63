/*
 * Serves a remote video to a local player while it is still downloading. The first request starts
 * one download thread that copies HttpUrlSource into the Cache. Each client connection gets its
 * own thread, which waits for the source length, writes headers, then streams bytes from the cache
 * as they arrive. sourceLength, error and the cache are guarded by lock, and every change is
 * followed by notifyAll so that waiting connections recheck.
 */
package com.hiscene.hiarsdk.media.cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server on 127.0.0.1 that answers the player from the cache while it downloads the
 * source into it, so that playback starts before the file is whole.
 */
public class HttpProxyCache {

    /**
     * Only the start of a range is taken: "Range: bytes=60000-" and "Range: bytes=60000-69999"
     * both give offset 60000, and the reply runs to the end.
     */
    private static final Pattern RANGE = Pattern.compile("^Range:\\s*bytes=(\\d+)-", Pattern.CASE_INSENSITIVE);

    private final HttpUrlSource source;
    private final Cache cache;
    private final ServerSocket serverSocket;
    private final Object lock = new Object();
    private CacheListener listener;
    private boolean downloadStarted;
    private long sourceLength = -2; // -2 until the source is open, then its length or -1
    private IOException error;
    private volatile boolean stopped;

    public HttpProxyCache(HttpUrlSource source, Cache cache) throws IOException {
        this.source = source;
        this.cache = cache;
        // Port 0 picks any free port, and binding to loopback keeps the server off other
        // interfaces.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        startThread(this::acceptClients);
    }

    public void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    /** The URL that the player reads the video from. */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    /** Stops listening and closes the source and the cache. */
    public void shutdown() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        source.close();
        // Closing and notifying under lock means no connection is inside cache.read at that
        // moment, and every waiter wakes to see stopped.
        synchronized (lock) {
            cache.close();
            lock.notifyAll();
        }
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "HttpProxyCache");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients() {
        try {
            while (!stopped) {
                Socket socket = serverSocket.accept();
                startThread(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed by shutdown()
        }
    }

    /** Answers one request, from the offset of its "Range: bytes=N-" header if it has one. */
    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
            long offset = 0;
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                Matcher range = RANGE.matcher(line);
                if (range.find()) {
                    offset = Long.parseLong(range.group(1));
                }
            }
            OutputStream out = client.getOutputStream();
            String head;
            try {
                long length = waitForSource();
                // With a length of 100000 and offset 60000 this sends 206, Content-Length 40000
                // and Content-Range bytes 60000-99999/100000; an unknown length sends neither, and
                // the body then ends when the connection closes.
                head = offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n";
                if (length >= 0) {
                    head += "Content-Length: " + (length - offset) + "\r\n";
                    if (offset > 0) {
                        head += "Content-Range: bytes " + offset + "-" + (length - 1) + "/" + length + "\r\n";
                    }
                }
            } catch (IOException e) {
                // After a failed download the body loop rethrows the stored error, so no body
                // follows these headers.
                head = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n";
            }
            out.write((head + "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            byte[] buffer = new byte[8192];
            for (int read; (read = readCache(buffer, offset)) != -1; offset += read) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // the player closed the connection, or the download failed midway
        }
    }

    /** Starts the download on the first request, and returns the source's length once it is open. */
    private long waitForSource() throws IOException {
        synchronized (lock) {
            // Checked and set under lock so that concurrent first requests start only one
            // download.
            if (!downloadStarted) {
                downloadStarted = true;
                startThread(this::download);
            }
            while (sourceLength == -2 && error == null && !stopped) {
                waitLock();
            }
            if (error != null) {
                throw error;
            }
            // If shutdown came first this is still -2, which serve treats like an unknown length.
            return sourceLength;
        }
    }

    /** Waits until the cache holds bytes at offset; returns -1 at the end of the video. */
    private int readCache(byte[] buffer, long offset) throws IOException {
        synchronized (lock) {
            // Stops waiting once data past offset exists, the cache is complete, the download
            // failed or the proxy stopped.
            while (!stopped && error == null && !cache.isCompleted() && cache.available() <= offset) {
                waitLock();
            }
            // A failure is reported even when bytes past offset are already cached.
            if (error != null) {
                throw error;
            }
            if (stopped || cache.available() <= offset) {
                return -1;
            }
            return cache.read(buffer, offset, buffer.length);
        }
    }

    private void waitLock() throws IOException {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and turns the wait into an IOException, which serve treats
            // like a dropped connection.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the download", e);
        }
    }

    private void download() {
        try {
            source.open();
            long length = source.length();
            synchronized (lock) {
                // Publishing the length releases connections blocked in waitForSource before any
                // byte is cached.
                sourceLength = length;
                lock.notifyAll();
            }
            byte[] buffer = new byte[8192];
            for (int read; !stopped && (read = source.read(buffer)) != -1; ) {
                long available;
                synchronized (lock) {
                    cache.append(buffer, read);
                    available = cache.available();
                    lock.notifyAll();
                }
                if (listener != null && length > 0) {
                    // Called outside lock; 60000 of 100000 bytes gives 60. length > 0 skips an
                    // unknown or zero length, avoiding division by zero.
                    listener.onCacheDataAvailable((int) (available * 100 / length));
                }
            }
            synchronized (lock) {
                if (stopped) {
                    // A stopped download is never completed, so the file keeps its temporary name.
                    return;
                }
                // A stream that ends short of a known length becomes an error instead of a
                // complete file; with length -1, whatever arrived is taken as whole.
                if (length >= 0 && cache.available() != length) {
                    throw new IOException("Source ended after " + cache.available() + " of " + length + " bytes");
                }
                cache.complete();
                lock.notifyAll();
            }
        } catch (IOException e) {
            synchronized (lock) {
                error = e;
                lock.notifyAll();
            }
            // Failures after shutdown are not reported to the listener.
            if (listener != null && !stopped) {
                listener.onError(new ProxyCacheException("Cannot cache the video", e));
            }
        } finally {
            source.close();
        }
    }
}
