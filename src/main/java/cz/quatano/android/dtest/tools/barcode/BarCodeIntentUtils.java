package cz.quatano.android.dtest.tools.barcode;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cz.quatano.android.scanbarcode.view.ScanBarcodeActivity;

/**
 * Starts the barcode scanner for a result and reads the scanned code from that result.
 */
public class BarCodeIntentUtils {

	/** Request code of the scan; the callers' onActivityResult checks it. */
	public static final int REQUEST_CODE_SCAN = 127;

	public static void startScan(Activity activity) {
		activity.startActivityForResult(new Intent(activity, ScanBarcodeActivity.class), REQUEST_CODE_SCAN);
	}

	/**
	 * Started through the fragment, so that the fragment's onActivityResult gets the result.
	 */
	public static void startScan(Fragment fragment) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), ScanBarcodeActivity.class), REQUEST_CODE_SCAN);
	}

	public static String extractBarCodeResult(Intent data) {
		return data.getStringExtra(ScanBarcodeActivity.RESULT_KEY_SCAN);
	}
}
