/*
 * Surface view that opens the camera when its surface is created, starts the preview when the
 * surface changes, and releases the camera when the surface is destroyed; it also passes the
 * camera's horizontal view angle to ArPoiManager.
 */
package com.velbevik.ar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velbevik.ar.ArPoiManager;
import com.velbevik.tools.AndroidUtils;

/**
 * The camera preview behind the augmented view; it gives the camera's horizontal view angle to
 * the POI placement.
 */
@SuppressWarnings("deprecation")
public final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;

	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera.
			if (camera == null) return;
			camera.setPreviewDisplay(holder);
			ArPoiManager.setFieldOfView(camera.getParameters().getHorizontalViewAngle());
		} catch (Exception e) {
			// Any failure is reported and the camera released, so no half-set-up camera is kept.
			AndroidUtils.reportException(e, false);
			release();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
