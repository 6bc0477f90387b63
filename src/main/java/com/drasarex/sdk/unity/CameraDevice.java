/*
 * Drives the first back-facing camera for the AR view. Calls go openCamera, which binds a surface
 * and this frame callback, then startPreview, which sets a 16:9 NV21 stream and queues five
 * reusable buffers, then stopPreview, which releases the camera. Each frame goes to native code
 * while isPreviewStart is set. The static block loads the native library when the class is first
 * used.
 */
package com.drasarex.sdk.unity;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.drasarex.sdk.a.CameraUtils;
import com.drasarex.sdk.base.NativeInterface;

import java.io.IOException;

public class CameraDevice implements Camera.PreviewCallback {

	private static final String TAG = "CameraDevice";
	/**
	 * Gates forwarding to native code; cleared by stopPreview and by the activity's onPause.
	 */
	public boolean isPreviewStart;
	private Camera camera;
    private int mWidth = 0;
    private int mHeight = 0;

    static {
		NativeInterface.loadNativeLibrary();
	}

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
		if (isPreviewStart) {
            NativeInterface.hiarObtainCameraImage(bytes, mWidth, mHeight);
		}
        // The buffer goes back to the queue even when frames are not forwarded; otherwise the five
        // buffers run out and callbacks stop.
        camera.addCallbackBuffer(bytes);
	}

	public boolean openCamera(SurfaceHolder holder) {
		if (camera == null) {
			try {
				camera = Camera.open();
				Log.e(TAG, "open camera.");
			} catch (RuntimeException e) {
				Log.e(TAG, "Cannot open camera. It may be in use by another process.");
				Log.e(TAG, "Cannot open camera." + e.toString());
				return false;
			}
		}

		if (camera != null) {
			try {
				// 使用外部的 SufaceView 显示相机实时画面
				camera.setPreviewDisplay(holder);
                camera.setPreviewCallbackWithBuffer(this);
                return true;
			} catch (IOException err) {
				Log.e(TAG, "Cannot set camera preview display.");
				camera.release();
				camera = null;
			}
		}

		return false;
	}

	public void startPreview() {
		// Needs a successful openCamera first, since camera is otherwise null.
		Camera.Parameters params = camera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		Camera.Size currentSize = CameraUtils.getOptimalPreviewSize(params.getSupportedPreviewSizes(), 16, 9);
        params.setPreviewSize(currentSize.width, currentSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewFrameRate(30);
        camera.setParameters(params);
		// Reading the parameters back makes the buffer size follow what the camera actually
		// applied.
		params = camera.getParameters();

		int w = params.getPreviewSize().width;
		int h = params.getPreviewSize().height;
		int format = params.getPreviewFormat();

		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(format, pixelFormat);
		// NV21 has 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400 bytes.
		int bufSize = w * h * pixelFormat.bitsPerPixel / 8;

		Log.i(TAG, "Camera buffers will be " + w + "x" + h + "@" + pixelFormat.bitsPerPixel +"bpp, " + bufSize + "bytes.");
		for (int numBuffers = 0; numBuffers < 5; numBuffers++) {
            camera.addCallbackBuffer(new byte[bufSize]);
		}

        mWidth = w;
        mHeight = h;
		camera.startPreview();
		isPreviewStart = true;
		Log.e(TAG, "startPreview");
	}

	public void stopPreview() {
		Log.i(TAG, "Closing camera.");
		isPreviewStart = false;
		// the camera may never have been opened successfully
		if (camera == null) {
			return;
		}
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
		camera = null;
	}

}
