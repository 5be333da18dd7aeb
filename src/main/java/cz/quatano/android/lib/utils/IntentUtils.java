package cz.quatano.android.lib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import cz.quatano.android.lib.R;

/**
 * Intents for other apps (browser, dialer). The start methods show a short message when no app
 * can handle the intent.
 */
public class IntentUtils {

	public static Intent getOpenBrowserIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static void startBrowserApp(Context ctx, String url) {
		start(ctx, getOpenBrowserIntent(url), R.string.no_browser_intent);
	}

	/**
	 * Opens the dialer with the number filled in; the user still has to press call.
	 */
	public static Intent getDialIntent(String phoneNumber) {
		return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
	}

	public static void startDialApp(Context ctx, String phoneNumber) {
		start(ctx, getDialIntent(phoneNumber), R.string.no_dial_intent);
	}

	/**
	 * True when some installed activity handles the intent. From Android 11 on, only apps the
	 * manifest's queries element makes visible are found.
	 */
	public static boolean isIntentAvailable(Intent intent, Context ctx) {
		return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	private static void start(Context ctx, Intent intent, int noAppMessage) {
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, noAppMessage, Toast.LENGTH_SHORT).show();
		}
	}
}
