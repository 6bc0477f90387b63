/*
 * Drives HiARPlayerActivity under Robolectric and checks its view layout, camera preview handling,
 * orientation string and crash handler. Static helpers play the window and reach the camera:
 * surface fires the preview's SurfaceHolder callbacks, and camera reads the Camera held by the
 * activity's cameraDevice. Both helpers are reused by HiARExample. Each test starts from an
 * activity freshly brought to the resumed state in startActivity.
 */
package com.drasarex.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManagerPolicyConstants;

import com.drasarex.sdk.a.CameraUtils;
import com.drasarex.sdk.a.FileUtil;
import com.drasarex.sdk.base.NativeInterface;
import com.drasarex.sdk.exception.HSUncaughtException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HiARPlayerActivityTest {

    private ActivityController<HiARPlayerActivity> controller;
    private HiARPlayerActivity activity;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(HiARPlayerActivity.class).setup();
        activity = controller.get();
    }

    static ViewGroup previewInserter(HiARPlayerActivity activity) {
        // Taken as the decor view's first child; the layout test expects it to hold the preview
        // and Unity's view.
        return (ViewGroup) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
    }

    /** Plays Android's window: the preview's surface is created then sized, or destroyed. */
    static void surface(HiARPlayerActivity activity, boolean create) {
        SurfaceView preview = (SurfaceView) previewInserter(activity).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Each callback registered on the fake holder is called by hand, and creation is followed
        // by a 1x1 size change, in the order Android uses.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (create) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    static Camera camera(HiARPlayerActivity activity) {
        // cameraDevice keeps its Camera in a field named camera, read by reflection.
        return ReflectionHelpers.getField(activity.cameraDevice, "camera");
    }

    @Test
    public void onCreatePutsUnityAbovePreviewAndInstallsCrashHandler() {
        assertEquals(activity.getExternalCacheDir().getPath(), HiARPlayerActivity.cacheDirPath);
        assertSame(HSUncaughtException.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        ViewGroup inserter = previewInserter(activity);
        assertEquals(2, inserter.getChildCount());
        assertTrue(inserter.getChildAt(0) instanceof HiARPlayerActivity.HiARTexture);
        assertEquals(1, inserter.getChildAt(0).getLayoutParams().width);
        assertEquals(1, inserter.getChildAt(0).getLayoutParams().height);
        SurfaceView unitySurface = CameraUtils.findSurfaceView(inserter.getChildAt(1));
        assertTrue(unitySurface.getParent() instanceof UnityPlayer);
        // This sublayer is the one SurfaceView.setZOrderMediaOverlay(true) sets, which puts
        // Unity's surface above other media surfaces such as the preview.
        assertEquals(WindowManagerPolicyConstants.APPLICATION_MEDIA_OVERLAY_SUBLAYER,
                (int) ReflectionHelpers.getField(unitySurface, "mRequestedSubLayer"));
    }

    @Test
    public void previewFramesReachEngineUntilPause() {
        surface(activity, true);
        Camera camera = camera(activity);
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 uses 12 bits per pixel, hence the width * height * 12 / 8 bytes below; 640x480
        // gives 460800.
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        assertEquals(5, shadowCamera.getAddedCallbackBuffers().size());
        byte[] frame = shadowCamera.getAddedCallbackBuffers().get(0);
        assertEquals(size.width * size.height * 12 / 8, frame.length);

        shadowCamera.invokePreviewCallback(frame);
        // The first call consumes the frame handed over by the callback; the second finds none.
        assertTrue(NativeInterface.hiarProcessFrame());
        assertFalse(NativeInterface.hiarProcessFrame());
        controller.pause();
        shadowCamera.invokePreviewCallback(frame);
        // After pause a frame still arrives, but the engine never receives it.
        assertFalse(NativeInterface.hiarProcessFrame());
        // Each addCallbackBuffer call is recorded: 5 initial buffers plus one returned after each
        // of the two callbacks gives 7, so the frame is given back even while paused.
        assertEquals(7, shadowCamera.getAddedCallbackBuffers().size());

        surface(activity, false);
        assertTrue(shadowCamera.isReleased());
        controller.resume();
        surface(activity, true);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        // A new surface after resume opens a new Camera rather than reusing the released one.
        assertNotSame(camera, camera(activity));
    }

    @Test
    public void screenOrientation() {
        Configuration configuration = activity.getResources().getConfiguration();
        // Changing the field of the activity's own Configuration is enough for
        // getScreenOrientation to see it.
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        assertEquals("portrait", activity.getScreenOrientation());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertEquals("landscape", activity.getScreenOrientation());
        configuration.orientation = Configuration.ORIENTATION_UNDEFINED;
        assertEquals("", activity.getScreenOrientation());
    }

    @Test
    public void crashWithMarkerIsLoggedAndKillsProcess() throws Exception {
        File crashLog = new File(activity.getExternalCacheDir(), "crashLog.txt");
        crash(new RuntimeException("unrelated failure"));
        assertFalse(crashLog.exists());
        // Only this failure is logged; it differs from the first in both type and message.
        crash(new IllegalStateException("hiar engine failed"));
        // The log is a JSON array whose first entry describes this crash.
        JSONObject entry = new JSONArray(FileUtil.readFile(crashLog.getPath())).getJSONObject(0);
        assertTrue(entry.getString("errorName").contains("hiar engine failed"));
        assertTrue(entry.getString("errorContent").length() > 0);
        assertEquals("crash", entry.getString("errerType"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void crash(final RuntimeException e) throws InterruptedException {
        // Kills from an earlier call are cleared so the poll below sees only this one.
        ShadowProcess.clearKilledProcesses();
        // Throwing on a separate thread with no handler of its own hands the exception to the
        // default handler that the activity installed.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.setDaemon(true);
        thread.start();
        thread.join();
        // Polls up to 2 s in 100 tries of 20 ms; when no kill happens, the full wait gives the
        // handler time to write before the log is checked.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(20);
        }
    }
}
