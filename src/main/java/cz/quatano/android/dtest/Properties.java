package cz.quatano.android.dtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.db.DatabaseHelper;

/**
 * The app's settings and small server-provided values, kept in the default shared preferences:
 * region, logged-in user, pending free magazine request, subscription prices, update flag, the
 * last-update stamps of the downloaded lists and the e-mail last typed in the subscription wizard.
 */
public class Properties {

	private static final String REGION_CZ = "cz";
	private static final String REGION_SK = "sk";

	private static final String KEY_REGION = "region";
	private static final String KEY_USER = "user";
	private static final String KEY_MAGAZINE_REQUEST = "magazineRequest";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NEEDS_UPDATE = "needsUpdate";
	private static final String KEY_SUBSCRIPTION_YEAR = "subscriptionYear";
	private static final String KEY_SUBSCRIPTION_MONTH = "subscriptionMonth";
	private static final String KEY_SUBSCRIPTION_ELECTRONIC_YEAR = "subscriptionElectronicYear";
	private static final String KEY_SUBSCRIPTION_RECCURING = "subscriptionReccuring";
	/**
	 * Every last-update stamp is stored under this prefix, so resetLastUpdates finds them all,
	 * including the per-category ones.
	 */
	private static final String PREFIX_LAST_UPDATE = "lastupdate_";

	private Properties() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// / REGION ////////////////////////////////

	/**
	 * The chosen region, "cz" until the user chooses one. Never null.
	 */
	public static String getRegion(Context context) {
		return getPreferences(context).getString(KEY_REGION, REGION_CZ);
	}

	/**
	 * Stores the region, which also ends the first start. When the region differs from the current
	 * one, the region-dependent cache is cleared and the app state (prices) is fetched again.
	 */
	public static void setRegion(Context context, String region) {
		boolean changed = !getRegion(context).equals(region);
		getPreferences(context).edit().putString(KEY_REGION, region).commit();
		if (changed) {
			DTestApp.appStateLoaded = false;
			DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			try {
				helper.onRegionChange();
			} finally {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * True until a region has been chosen.
	 */
	public static boolean isFirstStart(Context context) {
		return !getPreferences(context).contains(KEY_REGION);
	}

	/**
	 * Currency of the prices in the current region.
	 */
	public static String getCurrencyString(Context context) {
		return REGION_SK.equals(getRegion(context)) ? "€" : "Kč";
	}

	/**
	 * Phone number of the subscription department for the current region.
	 */
	public static String getSubscriptionPhone(Context context) {
		return REGION_SK.equals(getRegion(context)) ? "+421 555 000 001" : "+420 555 000 001";
	}

	/**
	 * Web page with the terms and conditions of purchases for the current region.
	 */
	public static String getConditionsLink(Context context) {
		return REGION_SK.equals(getRegion(context)) ? "https://www.testing-portal.example/podmienky"
				: "https://www.testing-portal.example/podminky";
	}

	// / USER ////////////////////////////////

	/**
	 * The logged-in user, or null.
	 */
	public static User getUser(Context context) {
		return getUser(context, KEY_USER);
	}

	/**
	 * Stores the logged-in user; null logs out.
	 */
	public static void setUser(Context context, User user) {
		putUser(context, KEY_USER, user);
	}

	public static boolean isUser(Context context) {
		return getUser(context) != null;
	}

	/**
	 * The free magazine request that has not reached the server yet, or null.
	 */
	public static User getMagazineRequest(Context context) {
		return getUser(context, KEY_MAGAZINE_REQUEST);
	}

	/**
	 * Stores a free magazine request to be sent; null clears it.
	 */
	public static void setMagazineRequest(User request, Context context) {
		putUser(context, KEY_MAGAZINE_REQUEST, request);
	}

	private static User getUser(Context context, String key) {
		String json = getPreferences(context).getString(key, null);
		return json == null ? null : new Gson().fromJson(json, User.class);
	}

	private static void putUser(Context context, String key, User user) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (user == null) {
			editor.remove(key);
		} else {
			editor.putString(key, new Gson().toJson(user));
		}
		editor.commit();
	}

	public static String getEmail(Context context) {
		return getPreferences(context).getString(KEY_EMAIL, null);
	}

	public static void setEmail(Context context, String email) {
		getPreferences(context).edit().putString(KEY_EMAIL, email).commit();
	}

	// / LAST UPDATES ////////////////////////////////

	/**
	 * The server's last-update stamp stored for a list, 0 when the list was never downloaded.
	 */
	public static long getLastUpdate(String key, Context context) {
		return getPreferences(context).getLong(PREFIX_LAST_UPDATE + key, 0);
	}

	public static void setLastUpdate(String key, long value, Context context) {
		getPreferences(context).edit().putLong(PREFIX_LAST_UPDATE + key, value).commit();
	}

	/**
	 * Forgets every last-update stamp, so every list is downloaded in full again.
	 */
	public static void resetLastUpdates(Context context) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith(PREFIX_LAST_UPDATE)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	// / APPLICATION STATE ////////////////////////////////

	public static boolean isUpdateNeeded(Context context) {
		return getPreferences(context).getBoolean(KEY_NEEDS_UPDATE, false);
	}

	public static void setNeedsUpdate(Context context, boolean needsUpdate) {
		getPreferences(context).edit().putBoolean(KEY_NEEDS_UPDATE, needsUpdate).commit();
	}

	public static double getSubscriptionYear(Context context) {
		return getDouble(context, KEY_SUBSCRIPTION_YEAR);
	}

	public static void setSubscriptionYear(Context context, double price) {
		putDouble(context, KEY_SUBSCRIPTION_YEAR, price);
	}

	public static double getSubscriptionMonth(Context context) {
		return getDouble(context, KEY_SUBSCRIPTION_MONTH);
	}

	public static void setSubscriptionMonth(Context context, double price) {
		putDouble(context, KEY_SUBSCRIPTION_MONTH, price);
	}

	public static double getSubscriptionElectronicYear(Context context) {
		return getDouble(context, KEY_SUBSCRIPTION_ELECTRONIC_YEAR);
	}

	public static void setSubscriptionElectronicYear(Context context, double price) {
		putDouble(context, KEY_SUBSCRIPTION_ELECTRONIC_YEAR, price);
	}

	public static double getSubscriptionReccuring(Context context) {
		return getDouble(context, KEY_SUBSCRIPTION_RECCURING);
	}

	public static void setSubscriptionReccuring(Context context, double price) {
		putDouble(context, KEY_SUBSCRIPTION_RECCURING, price);
	}

	/**
	 * The cheapest of the stored subscription prices (0 before the state was first loaded).
	 */
	public static double getLowestSubscription(Context context) {
		return Math.min(Math.min(getSubscriptionYear(context), getSubscriptionMonth(context)),
				Math.min(getSubscriptionElectronicYear(context), getSubscriptionReccuring(context)));
	}

	/**
	 * SharedPreferences has no double, so the exact bits are kept in a long.
	 */
	private static double getDouble(Context context, String key) {
		return Double.longBitsToDouble(getPreferences(context).getLong(key, Double.doubleToLongBits(0)));
	}

	private static void putDouble(Context context, String key, double value) {
		getPreferences(context).edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
	}
}
