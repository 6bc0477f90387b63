/*
 * Robolectric tests of three helpers: the choice of preview size, MD5 as hex text, and reading a
 * file as UTF-8.
 */
package com.drasarex.sdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void previewSizeIsSmallest16by9InRangeElseFirst() {
        Camera camera = Camera.open();
        // Of these five sizes, 1920x1080, 1280x720, 960x540 and 640x360 are 16:9, and 960x540 is
        // expected, so the choice is neither simply the smallest nor the largest of them.
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1920, 1080),
                camera.new Size(1280, 720), camera.new Size(960, 540), camera.new Size(640, 360));
        Camera.Size chosen = CameraUtils.getOptimalPreviewSize(sizes, 16, 9);
        assertEquals(960, chosen.width);
        assertEquals(540, chosen.height);
        List<Camera.Size> none = Arrays.asList(camera.new Size(320, 240), camera.new Size(1920, 1080));
        // 1920x1080 is 16:9, yet the first entry, 320x240, is expected: a 16:9 size outside the
        // accepted range is skipped and the first size is the fallback.
        assertEquals(320, CameraUtils.getOptimalPreviewSize(none, 16, 9).width);
    }

    @Test
    public void md5IsLowercaseHexAndBlankPassesThrough() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals(" ", Md5Util.md5(" "));
        assertNull(Md5Util.md5(null));
    }

    @Test
    public void fileIsReadWholeAsUtf8OrEmptyWhenMissing() throws Exception {
        File file = File.createTempFile("util", ".txt");
        // é is two bytes in UTF-8, so decoding with a single-byte charset would yield two
        // characters and fail the comparison.
        Files.write(file.toPath(), "caf\u00e9".getBytes(StandardCharsets.UTF_8));
        assertEquals("caf\u00e9", FileUtil.readFile(file.getPath()));
        assertEquals("", FileUtil.readFile(new File(file.getParentFile(), "missing-" + file.getName()).getPath()));
    }
}
