// Stand-in for Google Play services vision (not served by any registry): drives the device camera and hands its
// preview frames to a detector. Skeleton: the barcode issue fills it.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {

	public static final int CAMERA_FACING_BACK = 0;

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
			return new CameraSource();
		}
	}

	private Camera camera;
	private Size previewSize;

	public CameraSource start(SurfaceHolder holder) throws IOException {
		return this;
	}

	public void stop() {
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	public void takePicture(ShutterCallback shutter, PictureCallback picture) {
	}
}
