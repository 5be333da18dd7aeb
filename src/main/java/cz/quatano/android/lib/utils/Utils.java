package cz.quatano.android.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * General helpers: network state and files.
 */
public class Utils {

	/**
	 * True when a network connection is up. Needs the ACCESS_NETWORK_STATE permission.
	 */
	public static boolean isInternetAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return true when the file itself was deleted
	 */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}
}
