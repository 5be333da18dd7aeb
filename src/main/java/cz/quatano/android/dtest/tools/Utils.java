package cz.quatano.android.dtest.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Small helpers of the app: price formatting, text measuring and the store listing.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Formats a price in the default locale: whole numbers without decimals ("1 190" in Czech),
	 * others with two ("2,50").
	 */
	public static String formatNumber(double number) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		// Decided on the value rounded to cents, so 2.999 gives "3", not "3,00".
		double cents = Math.rint(number * 100) / 100;
		format.setMinimumFractionDigits(cents == Math.rint(cents) ? 0 : 2);
		return format.format(cents);
	}

	/**
	 * Whether the text, drawn with the view's paint, is wider than the space for text in the view,
	 * so it would not fit on one line. Meaningful only once the view has been laid out.
	 */
	public static boolean isTextWrapped(String text, TextView view) {
		int available = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		return view.getPaint().measureText(text) > available;
	}

	/**
	 * Opens this app's page in the store app, or in the browser when no store app is installed.
	 */
	public static void openAppInMarket(Context context) {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
