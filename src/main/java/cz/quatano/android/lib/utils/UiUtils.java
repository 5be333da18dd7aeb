package cz.quatano.android.lib.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard and unit-conversion helpers.
 */
public class UiUtils {

	/**
	 * Hides the soft keyboard shown for the view's window. A null view does nothing.
	 */
	public static void hideKeyboard(Context ctx, View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static float dpToPixels(Context ctx, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	public static float pixelsToSp(Context ctx, float px) {
		return px / ctx.getResources().getDisplayMetrics().scaledDensity;
	}
}
