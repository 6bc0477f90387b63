/*
 * A walkthrough that prints what happens rather than asserting. It starts the activity and creates
 * the preview surface so the camera runs, then feeds one preview frame to the engine. Next it
 * serves the given video file from a local HTTP server and opens it in HiARMediaPlayer, which
 * reads it through its proxy. It reuses the helpers of HiARPlayerActivityTest and
 * HiARMediaPlayerTest.
 */
package com.drasarex.sdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.drasarex.sdk.base.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Android launches the activity under Robolectric, and this plays the device's and
 * Unity's parts. Run by mvn test -Dtest=HiARExample -Dvideo=FILE (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class HiARExample {

    @Test
    public void run() throws Exception {
        HiARPlayerActivity activity = Robolectric.buildActivity(HiARPlayerActivity.class).setup().get();
        System.out.println("orientation: " + activity.getScreenOrientation());

        HiARPlayerActivityTest.surface(activity, true);
        Camera camera = HiARPlayerActivityTest.camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("preview: " + size.width + "x" + size.height);
        // An NV21 frame holds 12 bits per pixel, so 640x480 needs 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        System.out.println("hiarProcessFrame: " + NativeInterface.hiarProcessFrame());

        // Without -Dvideo the property is null and Paths.get throws.
        String url = HiARMediaPlayerTest.serve(Files.readAllBytes(Paths.get(System.getProperty("video"))));
        HiARMediaPlayerTest.fetchDataSources();
        HiARMediaPlayer player = new HiARMediaPlayer();
        player.open(url);
        System.out.println("player read " + HiARMediaPlayerTest.fetched.length + " bytes of " + url
                + " through " + HiARMediaPlayerTest.fetchedUrl);
        player.prepareAsync();
        // unityMessages runs the main looper first, so callbacks posted during preparation have
        // logged their messages.
        System.out.print("UnitySendMessage: " + HiARMediaPlayerTest.unityMessages());
        File cached = HiARMediaPlayerTest.cachedFile(url);
        System.out.println("cached: " + cached + " (" + cached.length() + " bytes)");
    }
}
