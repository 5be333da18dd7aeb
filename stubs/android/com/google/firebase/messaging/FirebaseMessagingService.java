// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (Google's push service is not reachable here): the service an app extends to receive push messages and token changes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service. The hooks do nothing here; the app overrides the ones it needs.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * A push message arrived.
	 */
	public void onMessageReceived(RemoteMessage message) {
	}

	/**
	 * This install got a new registration token.
	 */
	public void onNewToken(String token) {
	}

	/**
	 * An upstream message could not be sent.
	 */
	public void onSendError(String msgId, Exception exception) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
