// Stand-in for BugSense crash reporting (com.bugsense.trace, not served by any registry): reports nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";

	/**
	 * Only logs that crash reporting is off; the key is not used.
	 */
	public static void setup(Context context, String apiKey) {
		Log.i(TAG, "crash reporting is off");
	}
}
