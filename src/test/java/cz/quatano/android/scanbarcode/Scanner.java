/*
 * Drives ScanBarcodeActivity on Robolectric's device for other tests. open registers a back
 * camera, grants or denies the camera permission and builds the activity. It then calls
 * surfaceCreated on each registered callback itself, as the system would when the surface appears.
 * camera reaches the activity's Camera through scanBarcodeViewHolder and cameraSource by
 * reflection. scan builds an NV21 frame holding an EAN-13 barcode, feeds it through the camera's
 * preview callback, presses confirm and returns the result intent.
 */
package cz.quatano.android.scanbarcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import cz.quatano.android.scanbarcode.view.ScanBarcodeActivity;

/**
 * Runs the scanner screen on Robolectric's device: a back camera, the surface the system creates, preview
 * frames that show a barcode.
 */
public final class Scanner {

	private Scanner() {
	}

	/** Opens the scanner for the intent with the camera allowed (or not) and lets its surface appear. */
	public static ActivityController<ScanBarcodeActivity> open(Intent intent, boolean cameraAllowed) {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 faces back, so a lookup by facing finds it.
		ShadowCamera.addCameraInfo(0, back);
		if (cameraAllowed) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		} else {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		}
		ActivityController<ScanBarcodeActivity> scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, intent).setup();
		SurfaceView surface = scanner.get().findViewById(R.id.surfaceView);
		// The callbacks are iterated over a copy, so a callback that adds or removes callbacks
		// does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Runs work posted after the surface appeared, before the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return scanner;
	}

	/** The device camera the scanner opened. */
	public static Camera camera(ScanBarcodeActivity activity) throws ReflectiveOperationException {
		Object source = field(field(activity, "scanBarcodeViewHolder"), "cameraSource");
		// The camera field is found by its type rather than by name. The first declared field of
		// type Camera is returned.
		for (Field field : source.getClass().getDeclaredFields()) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				return (Camera) field.get(source);
			}
		}
		throw new AssertionError("no camera");
	}

	/** Shows the scanner an EAN-13 barcode and presses confirm; returns the scanner's result. */
	public static Intent scan(Intent intent, String ean13) throws Exception {
		ScanBarcodeActivity activity = open(intent, true).get();
		// The frame takes the camera's preview size, the width and height the frame is reported
		// with.
		Camera.Size size = camera(activity).getParameters().getPreviewSize();
		shadowOf(camera(activity)).invokePreviewCallback(frame(ean13, size.width, size.height));
		// The decoded code must be on screen before confirm is pressed.
		assertEquals(ean13, ((TextView) activity.findViewById(R.id.textView_scannedCode)).getText().toString());
		activity.findViewById(R.id.button_confirm).performClick();
		assertEquals(ScanBarcodeActivity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	/** An NV21 preview frame: the barcode black on white in the luminance plane, neutral colour. */
	private static byte[] frame(String ean13, int width, int height) throws Exception {
		// For a 640×480 preview the barcode is 480×160: three quarters of the width and a third of
		// the height.
		BitMatrix bars = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, width * 3 / 4, height / 3);
		// NV21 holds a full-size luminance plane followed by interleaved chroma at half that size:
		// 307,200 + 153,600 = 460,800 bytes for 640×480.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Chroma 128 is neutral. The fill on the next line overwrites only the luminance plane
		// with white.
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, width * height, (byte) 255);
		// Centres the barcode: (640−480)/2 = 80 across and (480−160)/2 = 160 down.
		int left = (width - bars.getWidth()) / 2;
		int top = (height - bars.getHeight()) / 2;
		for (int y = 0; y < bars.getHeight(); y++) {
			for (int x = 0; x < bars.getWidth(); x++) {
				if (bars.get(x, y)) {
					// Black bars are written only into the luminance plane, row by row.
					nv21[(top + y) * width + left + x] = 0;
				}
			}
		}
		return nv21;
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
