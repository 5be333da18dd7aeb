// Stand-in for Firebase Cloud Messaging's com.google.firebase.iid.FirebaseInstanceId (Google's push service is not reachable here): hands out a registration token made once for this install.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Gives this install a registration token. The token is made at the first request, from a random
 * UUID, and kept in the app's shared preferences, so every later request (and every later start)
 * gets the same token until the app data is cleared.
 */
public class FirebaseInstanceId {

	private static final String PREFERENCES = "com.google.firebase.iid";
	private static final String KEY_TOKEN = "token";

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private FirebaseInstanceId() {
	}

	/**
	 * The instance for the running application.
	 */
	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * Completes with this install's token; listeners are called on the main thread.
	 */
	public Task<InstanceIdResult> getInstanceId() {
		TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
		try {
			final String token = getToken();
			source.setResult(new InstanceIdResult() {
				@Override
				public String getToken() {
					return token;
				}
			});
		} catch (RuntimeException e) {
			source.setException(e);
		}
		return source.getTask();
	}

	private synchronized String getToken() {
		// The running application's preferences, looked up each time (as the real library finds its
		// application without being handed a context).
		Context context = ActivityThread.currentApplication();
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
