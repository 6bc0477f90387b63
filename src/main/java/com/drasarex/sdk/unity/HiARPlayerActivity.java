/*
 * Unity activity that slips a camera preview surface under Unity's own view. onCreate sets the
 * shared cache path, installs the crash handler and moves Unity's root view into a new FrameLayout
 * behind a 1x1 HiARTexture, raising Unity's SurfaceView as a media overlay. The surface callbacks
 * drive CameraDevice: the first surfaceChanged after creation opens and starts the camera, and
 * surfaceDestroyed stops it.
 */
package com.drasarex.sdk.unity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drasarex.sdk.a.CameraUtils;
import com.drasarex.sdk.exception.HSUncaughtException;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;

public class HiARPlayerActivity extends UnityPlayerNativeActivity {

	/**
	 * Set in onCreate and read by HiARMediaPlayer.open; the external cache dir is preferred and
	 * the internal one used when it is null.
	 */
	public static String cacheDirPath;
	final protected static String TAG = "HiARActivity";
	private FrameLayout previewInserter = null;
	private ViewGroup unityView = null;
	private HiARTexture previewView;
	CameraDevice cameraDevice;
	class HiARTexture extends SurfaceView implements SurfaceHolder.Callback {

		final HiARPlayerActivity activity;
		/**
		 * Set on creation and destruction so only the next surfaceChanged opens the camera; it
		 * stays set after a failed open, so a later change retries.
		 */
		private boolean isNeedStartPreview = false;

		public HiARTexture(HiARPlayerActivity activity, Context context) {
			super(context);
			this.activity = activity;

			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (isNeedStartPreview) {
				boolean result = activity.cameraDevice.openCamera(holder);
				if (result) {
					isNeedStartPreview = false;
					activity.cameraDevice.startPreview();
				}
			}
			Log.v(TAG, "surfaceChanged");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isNeedStartPreview = true;
			Log.v(TAG, "surfaceCreated");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			activity.cameraDevice.stopPreview();
			isNeedStartPreview = true;
			Log.v(TAG, "surfaceDestroyed");
		}
	}

	public String getScreenOrientation(){
		// Returns the empty string for any orientation other than landscape or portrait.
		String orientation = "";
		Configuration configuration = getResources().getConfiguration();
		int ori = configuration.orientation; //获取屏幕方向
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			orientation = "landscape";
		}else if(ori == Configuration.ORIENTATION_PORTRAIT){
			orientation = "portrait";
		}
		return orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File cacheDir = getExternalCacheDir();
		cacheDirPath = (cacheDir != null ? cacheDir : getCacheDir()).getPath();
		HSUncaughtException.getInstance().init(this);

		cameraDevice = new CameraDevice();

		ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
		// Unity's root is taken as the decor view's first child; without it no preview surface
		// exists, so the camera never opens.
		unityView = (ViewGroup) decorView.getChildAt(0);

		if (unityView == null) {
			Log.e(TAG, "Error: Could not find top view.");
		} else {
			previewInserter = new FrameLayout(this);

			decorView.removeView(unityView);
			decorView.addView(previewInserter);

			previewView = new HiARTexture(this, this);
			// The 1x1 size keeps the preview hidden while still giving the camera a live surface.
			previewInserter.addView(previewView, new ViewGroup.LayoutParams(1, 1));

			// The Unity-created SurfaceView displays the rendered graphics, and
			// must be brought to the front of Z-order to occlude the live camera
			// feed contained in previewView.
			SurfaceView surface = CameraUtils.findSurfaceView(unityView);
			if (surface == null) {
				Log.w(TAG, "No SurfaceView found.");
			} else {
				Log.i(TAG, "Found SurfaceView.");
				surface.setZOrderMediaOverlay(true);
			}

			// Added after the preview, unityView sits above it in the layout.
			previewInserter.addView(unityView);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		if (previewView != null) previewView.setVisibility(View.INVISIBLE);
		// Only frame forwarding stops here; the camera keeps running until the surface is
		// destroyed.
		if (cameraDevice != null) cameraDevice.isPreviewStart = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (previewView != null) previewView.setVisibility(View.VISIBLE);
		Log.v(TAG, "onResume");
	}

}
