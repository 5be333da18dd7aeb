/*
 * Calls the push messaging service directly, with no real push delivery. A new token must be
 * stored and uploaded to the test server. A data message must become a notification, and tapping
 * it opens the message's url, or the dashboard when there is none. showAndTap builds the message
 * and reads the posted notification back from the shadow NotificationManager. It then fires the
 * notification's content intent and returns the activity that this started.
 */
package cz.quatano.android.dtest.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class DTestFirebaseMessagingServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DTestFirebaseMessagingService service;

	@Before
	public void setUp() {
		TestServer.start();
		service = Robolectric.setupService(DTestFirebaseMessagingService.class);
	}

	@Test
	public void aNewTokenIsUploaded() {
		// The token gets a fresh suffix, so the test cannot pass on a token that was already
		// stored and flagged as uploaded.
		String token = "refreshed-" + System.nanoTime();
		service.onNewToken(token);
		FirebasePreferences push = new FirebasePreferences(app);
		// The upload is asynchronous and is done once the stored model is flagged as uploaded.
		Wait.until(() -> push.getPreferenceModel().wasChangeUploadedToServer);

		assertEquals(token, push.getPreferenceModel().token);
		assertEquals(token, JsonParser.parseString(TestServer.received("push")).getAsJsonArray()
				.get(0).getAsJsonObject().get("registerId").getAsString());
	}

	private Intent showAndTap(String url) throws Exception {
		RemoteMessage.Builder message = new RemoteMessage.Builder("token")
				.addData("title", "Nový test").addData("payload", "Jogurty: výsledky");
		// A message without a url has no "url" data key at all, which is the case that should fall
		// back to the dashboard.
		if (url != null) {
			message.addData("url", url);
		}
		service.onMessageReceived(message.build());

		Notification notification = shadowOf((NotificationManager) app.getSystemService(
				Application.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Nový test", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Jogurty: výsledky", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// send() fires the PendingIntent, and Robolectric records the activity it starts on the
		// application instead of launching it.
		notification.contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aDataMessageIsShownAndItsTapOpensTheUrlOrTheDashboard() throws Exception {
		Intent opened = showAndTap("https://www.dtest.cz/clanek/7");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.dtest.cz/clanek/7", opened.getDataString());

		opened = showAndTap(null);
		// A message without a url opens DashboardActivity by an explicit component.
		assertEquals(DashboardActivity.class.getName(), opened.getComponent().getClassName());
	}
}
