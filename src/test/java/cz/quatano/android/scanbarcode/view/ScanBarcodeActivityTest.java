/*
 * Opens the scanner with the camera allowed and checks that the flash button cycles the camera's
 * flash mode from off to torch and back to off. Along the way it checks that the button's icon
 * swaps with each tap.
 */
package cz.quatano.android.scanbarcode.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.quatano.android.scanbarcode.R;
import cz.quatano.android.scanbarcode.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeActivityTest {

	@Test
	public void flashButtonTogglesTheTorch() throws Exception {
		ScanBarcodeActivity activity = Scanner.open(new Intent(RuntimeEnvironment.getApplication(), ScanBarcodeActivity.class), true).get();
		FlashButton flash = activity.findViewById(R.id.button_flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		String[] modes = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF };
		int[] icons = { R.drawable.svg_ic_flash_on, R.drawable.svg_ic_flash_off, R.drawable.svg_ic_flash_on };
		// Step 0 checks the state before any tap. The flash_on icon goes with the off mode and
		// flash_off with torch.
		for (int i = 0; i < modes.length; i++) {
			if (i > 0) {
				flash.performClick();
			}
			// The mode is read from the camera the scanner opened.
			assertEquals(modes[i], Scanner.camera(activity).getParameters().getFlashMode());
			assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
		}
	}
}
