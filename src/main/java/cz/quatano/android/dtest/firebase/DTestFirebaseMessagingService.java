/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming data message becomes a local
 * notification built from its title, payload and url entries. Each new registration token is
 * handed to SendFirebaseTokenToServerTask for upload. Send errors are only logged.
 */
package cz.quatano.android.dtest.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.quatano.android.dtest.tools.NotificationHelper;

import java.util.Map;

public class DTestFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FirebaseService";

    public static final String TITLE = "title";
    public static final String PAYLOAD = "payload";
    public static final String URL = "url";

    @Override
    public void onSendError(String msgID, Exception exception) {
        Log.e(TAG, "onError", exception);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Log.d(TAG, "onMessageReceived");
        Map<String, String> data = msg.getData();
        if (data != null) {
            String title = data.get(TITLE);
            String payload = data.get(PAYLOAD);
            String url = data.get(URL);
            // Missing keys give null values, which are passed on unchanged to the notification
            // helper.
            new NotificationHelper(this).displayNotification(title, payload, url);
        }
        msg.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken");
        // The upload saves the token into preferences before any network work, so the token is
        // kept even if the request fails.
        new SendFirebaseTokenToServerTask(this).callServer(token);
        super.onNewToken(token);
    }
}
