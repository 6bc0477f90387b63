/*
 * Checks that HiARMediaPlayer streams a remote video through its local proxy, caches it and then
 * plays the cached file, and that a missing video reaches Unity as an error. Static helpers play
 * the remote host and Android's player and are shared with HiARExample. The media info provider
 * records the player's fetch in fetchedUrl and fetched when a data source is set, and the tests
 * read them afterwards.
 */
package com.drasarex.sdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.drasarex.sdk.a.Md5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HiARMediaPlayerTest {

    /** The URL data source that the player last fetched, and what it got. */
    static String fetchedUrl;
    static byte[] fetched;

    /**
     * Filled in setUp from Random(7), so every run uses the same 100000 bytes.
     */
    private final byte[] video = new byte[100000];

    /** Plays the remote host: video at /video.mp4 on 127.0.0.1, 404 elsewhere. Returns its URL. */
    static String serve(byte[] video) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/video.mp4");
            // For a 404, -1 tells HttpServer there is no body; a 200 declares the exact length,
            // which the proxy then checks the download against.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? video.length : -1);
            exchange.getResponseBody().write(found ? video : new byte[0]);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/video.mp4";
    }

    /** Plays Android's player: a URL data source is fetched whole; one that fails errs when played. */
    static void fetchDataSources() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // DataSource keeps its string in a private field, read here by reflection.
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            // A local file path is not fetched, so fetchedUrl keeps whatever value it had.
            if (source.startsWith("http")) {
                fetchedUrl = source;
                try {
                    fetched = fetch(source, 0);
                } catch (IOException e) {
                    fetched = null;
                    // The error fires 1 ms into playback, so it shows only after start.
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
            return info;
        });
    }

    static byte[] fetch(String url, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // From 0 a Range header is still sent; the proxy then answers 200, and from 60000 it
        // answers 206 with the last 40000 bytes.
        connection.setRequestProperty("Range", "bytes=" + from + "-");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HttpURLConnection throws here on a 4xx or 5xx status, which is how a missing video or
        // the proxy's 502 fails the fetch.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** What Unity's HiARCamera object received once the main thread has run. */
    static String unityMessages() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.append(item.msg).append('\n');
        return messages.toString();
    }

    /** The file that url is cached in, once the proxy has had time to finish it. */
    static File cachedFile(String url) throws InterruptedException {
        File file = new File(HiARPlayerActivity.cacheDirPath, Md5Util.md5(url) + ".mp4");
        // Polls for up to 2 s in 100 tries of 20 ms, since the file appears under this name only
        // when the download completes.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(20);
        return file;
    }

    /** Whether url refuses connections within two seconds; a closing socket may still take one. */
    static boolean refuses(String url) throws InterruptedException {
        // Any successful fetch means the port still accepts; the first failure returns true.
        for (int i = 0; i < 100; i++) {
            try {
                fetch(url, 0);
            } catch (IOException e) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Before
    public void setUp() throws IOException {
        // Creating the activity sets HiARPlayerActivity.cacheDirPath, which cachedFile relies on.
        Robolectric.buildActivity(HiARPlayerActivity.class).setup();
        new Random(7).nextBytes(video);
        fetchDataSources();
    }

    @Test
    public void streamsThroughProxyCachesThenPlaysCachedFile() throws Exception {
        String url = serve(video);
        HiARMediaPlayer player = new HiARMediaPlayer();
        player.open(url);
        assertTrue(fetchedUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(video, fetched);
        assertArrayEquals(video, Files.readAllBytes(cachedFile(url).toPath()));
        assertArrayEquals(Arrays.copyOfRange(video, 60000, video.length), fetch(fetchedUrl, 60000));
        player.prepareAsync();
        assertTrue(unityMessages().contains("HiARCamera.onMediaPlayerPrepared(onPrepared)"));
        String proxyUrl = fetchedUrl;
        player.release();
        assertTrue(refuses(proxyUrl));

        fetchedUrl = null;
        HiARMediaPlayer second = new HiARMediaPlayer();
        second.open(url);
        assertNull(fetchedUrl);
        // The second player gets the cached path directly as its data source, so the provider
        // fetched nothing over HTTP.
        assertEquals(DataSource.toDataSource(cachedFile(url).getPath()), shadowOf(second).getDataSource());
    }

    @Test
    public void missingVideoIsNotCachedAndErrorReachesUnity() throws Exception {
        String url = serve(video).replace("video.mp4", "missing.mp4");
        HiARMediaPlayer player = new HiARMediaPlayer();
        player.open(url);
        // The fetch failed, so the provider set fetched to null and scheduled the playback error.
        assertNull(fetched);
        // Nothing appears under the cached name within the 2 s that cachedFile waits.
        assertFalse(cachedFile(url).exists());
        player.prepareAsync();
        // Lets the preparation finish on the main looper before start is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        // The 1 equals MEDIA_ERROR_UNKNOWN, the what code scheduled by fetchDataSources.
        assertTrue(unityMessages().contains("HiARCamera.onMediaPlayerError(1)"));
    }
}
