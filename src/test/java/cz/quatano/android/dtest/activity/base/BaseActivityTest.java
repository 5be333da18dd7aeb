/*
 * Checks the uploads any screen starts through its base activity: a stored free-magazine request
 * and the push token. Both go to the test server, and the test reads back the JSON bodies the
 * server recorded. setUp starts the server and stores a region and a pending request with an email
 * and phone, so every test begins with something to send. The second test stops the server and
 * checks that a failed send leaves the request, the state flags and the token's upload flag as
 * they were. That way a later start can try again.
 */
package cz.quatano.android.dtest.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.RegisterFreeMagazineLoader;
import cz.quatano.android.dtest.firebase.FirebasePreferenceModel;
import cz.quatano.android.dtest.firebase.FirebasePreferences;
import cz.quatano.android.dtest.firebase.SendFirebaseTokenToServerTask;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.lib.downloader.Downloader;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestServer.start();
		Properties.setRegion(app, "cz");
		User request = new User();
		request.setEmail("eva@example.com");
		request.setPhone("+420777123456");
		Properties.setMagazineRequest(request, app);
	}

	/**
	 * Parses what the server recorded for an endpoint as a JSON array and returns its first
	 * object. It throws if nothing was received or the first element is not an object.
	 */
	private static JsonObject first(String received) {
		return JsonParser.parseString(received).getAsJsonArray().get(0).getAsJsonObject();
	}

	@Test
	public void openingAScreenSendsTheStoredMagazineRequestAndThePushToken() {
		Robolectric.buildActivity(DashboardActivity.class).setup();
		FirebasePreferences push = new FirebasePreferences(app);
		// Both uploads run in the background. The magazine request is done once the stored copy is
		// cleared, and the token is done once its model is flagged as uploaded.
		Wait.until(() -> Properties.getMagazineRequest(app) == null && push.getPreferenceModel().wasChangeUploadedToServer);

		JsonObject magazine = first(TestServer.received("registerFreeMagazine"));
		assertEquals("eva@example.com", magazine.get("email").getAsString());
		assertEquals("+420777123456", magazine.get("phone").getAsString());
		JsonObject token = first(TestServer.received("push"));
		assertEquals(push.getPreferenceModel().token, token.get("registerId").getAsString());
		assertEquals(true, token.get("enabled").getAsBoolean());
		// The token body carries the device's default language, not a region.
		assertEquals(Locale.getDefault().getLanguage(), token.get("locale").getAsString());
	}

	@Test
	public void withTheServerDownNothingIsStoredAndTheFlagsStay() {
		// The server is stopped to force both sends to fail. The finally block restarts it so that
		// tests running later find it up.
		TestServer.stop();
		try {
			AtomicReference<Boolean> sent = new AtomicReference<>();
			// loadInBackground makes a blocking network call, so it runs on its own thread, and
			// the test waits for that thread to end before reading the result.
			Thread worker = new Thread(() -> sent.set(new RegisterFreeMagazineLoader(app).loadInBackground()));
			worker.start();
			Wait.until(() -> !worker.isAlive());
			// A failed send returns false and keeps the stored request for a later try. The
			// application state stays unloaded, so the subscription price is still 0.
			assertFalse(sent.get());
			assertNotNull(Properties.getMagazineRequest(app));
			assertFalse("the state is fetched again later", DTestApp.appStateLoaded);
			assertEquals(0, Properties.getSubscriptionYear(app), 0);

			// The token upload is queued on the shared Downloader, so the test waits until it goes
			// idle before it reads the stored model.
			new SendFirebaseTokenToServerTask(app).callServer("token-offline");
			Wait.until(() -> !Downloader.getInstance(app).isRunning());
			FirebasePreferenceModel model = new FirebasePreferences(app).getPreferenceModel();
			// The token is stored locally even though the upload failed. The flag stays false,
			// which leaves the upload pending.
			assertEquals("token-offline", model.token);
			assertFalse(model.wasChangeUploadedToServer);
		} finally {
			TestServer.start();
		}
	}
}
