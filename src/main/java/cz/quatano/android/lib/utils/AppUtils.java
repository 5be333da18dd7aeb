/*
 * Reads the running app's version code and version name from the package manager's record of its
 * own package, and both getters share one private lookup.
 */
package cz.quatano.android.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Information about the running application.
 */
public class AppUtils {

	public static int getVersionCode(Context ctx) {
		return getPackageInfo(ctx).versionCode;
	}

	public static String getVersionName(Context ctx) {
		return getPackageInfo(ctx).versionName;
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			// Flags 0 asks for no extra sections, because only the version fields are read.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The application's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
