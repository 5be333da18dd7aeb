package cz.quatano.android.dtest;

import android.content.res.Configuration;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.EmanApp;

import java.util.Locale;

/**
 * The application: keeps a static instance for code without a context, the flags shared by the
 * screens, and watches the system locale. After a locale change every content cache is cleared and
 * the open screens close themselves (see BaseActivity).
 */
public class DTestApp extends EmanApp {

	public static final String TAG = "DTestApp";

	/**
	 * Set in onCreate; null before the application has been created.
	 */
	public static DTestApp instance;

	/**
	 * True once the application state (prices, update flag) has been fetched in this process.
	 */
	public static boolean appStateLoaded = false;

	/**
	 * Set when the system locale changes; the dashboard clears it, every other screen finishes.
	 */
	public static boolean localeChanged = false;

	/**
	 * Told by every screen when it starts and stops.
	 */
	public static final ActivityCounter activityCounter = new ActivityCounter();

	private Locale locale;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		locale = getResources().getConfiguration().locale;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.locale != null && !newConfig.locale.equals(locale)) {
			Log.i(TAG, "locale changed from " + locale + " to " + newConfig.locale);
			locale = newConfig.locale;
			localeChanged = true;
			// The downloaded texts are in the old language.
			DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			try {
				helper.onLocaleChange();
			} finally {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Counts the screens that are started (visible) at the moment.
	 */
	public static class ActivityCounter {

		private int started = 0;

		public synchronized void onActivityStart() {
			started++;
		}

		/**
		 * @param finishing whether the stopped screen is being closed for good
		 */
		public synchronized void onActivityStop(boolean finishing) {
			started--;
			Log.d(TAG, "activity stopped" + (finishing ? " (finishing)" : "") + ", started: " + started);
		}
	}
}
