// Stand-in for Google Play services vision (not served by any registry): drives the device camera and hands its
// preview frames to a detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

public class CameraSource {

	public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

	public interface ShutterCallback {
		void onShutter();
	}

	public interface PictureCallback {
		void onPictureTaken(byte[] data);
	}

	public static class Builder {
		private final Context context;
		private final Detector<?> detector;
		private int facing;
		private boolean autoFocus;

		public Builder(Context context, Detector<?> detector) {
			this.context = context;
			this.detector = detector;
		}

		public Builder setFacing(int facing) {
			this.facing = facing;
			return this;
		}

		public Builder setAutoFocusEnabled(boolean autoFocus) {
			this.autoFocus = autoFocus;
			return this;
		}

		public CameraSource build() {
			return new CameraSource(detector, facing, autoFocus);
		}
	}

	private final Detector<?> detector;
	private final int facing;
	private final boolean autoFocus;
	/** The open device camera; callers read it by reflection (its only field of this type). */
	private Camera camera;
	private Size previewSize;

	private CameraSource(Detector<?> detector, int facing, boolean autoFocus) {
		this.detector = detector;
		this.facing = facing;
		this.autoFocus = autoFocus;
	}

	/**
	 * Opens the camera facing the chosen way, shows its preview on the holder and hands every NV21 preview frame
	 * to the detector.
	 */
	public CameraSource start(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			return this;
		}
		camera = Camera.open(cameraId());
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		Camera.Size size = parameters.getPreviewSize();
		previewSize = new Size(size.width, size.height);
		camera.setPreviewDisplay(holder);
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				detector.receiveFrame(data, previewSize.getWidth(), previewSize.getHeight());
			}
		});
		camera.startPreview();
		return this;
	}

	public void stop() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Stops the camera and releases the detector. */
	public void release() {
		stop();
		detector.release();
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	public void takePicture(ShutterCallback shutter, final PictureCallback picture) {
		camera.takePicture(shutter::onShutter, null, (data, c) -> picture.onPictureTaken(data));
	}

	private int cameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		throw new RuntimeException("Could not find requested camera.");
	}
}
