package cz.quatano.android.dtest.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.lib.utils.IntentUtils;

public class NotificationHelper {
    private Context mCtx;
    private final static int LED = 0xe30614;
    private final static int LEDON = 500;
    private final static int LEDOFF = 2000;


    public NotificationHelper(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Display a notification with the message on the screen. The title will be used
     * as title of the notification and also as a ticker in the notifications bar.
     */
    public void displayNotification(String title, String message, String url) {

        NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(getDefaultChannelId(), getDefaultChannelText(), importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            mNotificationManager.createNotificationChannel(mChannel);
        }


        mNotificationManager.notify(0, getNotification(title, message, url));
    }

    private String getDefaultChannelText() {
        return mCtx.getString(R.string.default_notification_channel_text);
    }

    private PendingIntent getClickIntent(String url) {
        Intent notificationIntent;
        if (url != null && url.length() != 0) {
            notificationIntent = IntentUtils.getOpenBrowserIntent(url);
        } else {
            notificationIntent = new Intent(mCtx, DashboardActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // set intent so it does not start a new activity; Android 12+ (targetSdk 31+) rejects a
        // PendingIntent that names neither FLAG_IMMUTABLE nor FLAG_MUTABLE
        return PendingIntent.getActivity(mCtx, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification getNotification(String title, String message, String url) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, getDefaultChannelId())
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText(message)
                .setContentTitle(title)
                .setContentIntent(getClickIntent(url))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSound(soundUri)
                .setLights(LED, LEDON, LEDOFF);


        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.bigText(message);
        return style.build();
    }

    private String getDefaultChannelId() {
        return mCtx.getString(R.string.default_notification_channel_id);
    }

    private void sendNotification(Notification not) {
    }

}
