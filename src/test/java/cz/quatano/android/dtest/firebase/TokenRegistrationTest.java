/*
 * Follows the push token across repeated dashboard starts. A start with the server down leaves a
 * token stored but not flagged as uploaded. The next start uploads it exactly once, and a later
 * start sends nothing more. startScreen builds a dashboard and waits until the shared Downloader
 * goes idle, so each start's requests have finished before anything is checked. pushes parses the
 * bodies the server recorded for "push".
 */
package cz.quatano.android.dtest.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.lib.downloader.Downloader;

/**
 * The push token is uploaded from BaseActivity.initFirebase until the registry has it.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final FirebasePreferences push = new FirebasePreferences(app);

	@Before
	public void setUp() {
		TestServer.start();
	}

	private void startScreen() {
		Robolectric.buildActivity(DashboardActivity.class).setup();
		// The token upload runs through the Downloader, and waiting for it to go idle makes the
		// checks see that start's finished attempt.
		Wait.until(() -> !Downloader.getInstance(app).isRunning());
	}

	private static JsonArray pushes() {
		return JsonParser.parseString(TestServer.received("push")).getAsJsonArray();
	}

	@Test
	public void aStartUploadsTheTokenUntilTheRegistryHasItThenNoMore() {
		// The server is down only for the first start. The finally block brings it back even if
		// startScreen throws.
		TestServer.stop();
		try {
			startScreen();
		} finally {
			TestServer.start();
		}
		String token = push.getPreferenceModel().token;
		// A token exists even though the upload failed, so only the flag records that it is still
		// pending.
		assertNotNull(token);
		assertFalse(push.getPreferenceModel().wasChangeUploadedToServer);

		// The downloader refuses the same body for 5 s: forget the failed try as if that time had passed.
		Downloader.getInstance(app).clearRequesHistory();
		startScreen();
		// The whole stored model is compared by equality, with the same token and both flags set
		// after the successful upload.
		assertEquals(new FirebasePreferenceModel(true, token, true), push.getPreferenceModel());
		// Only one body reached the server, because the first attempt was made while the server
		// was stopped.
		assertEquals(1, pushes().size());
		JsonObject body = pushes().get(0).getAsJsonObject();
		assertEquals(token, body.get("registerId").getAsString());
		assertEquals(true, body.get("enabled").getAsBoolean());
		assertEquals(Locale.getDefault().getLanguage(), body.get("locale").getAsString());

		// A third start with the token already uploaded must not add another body.
		startScreen();
		assertEquals("the same token is not sent again", 1, pushes().size());
	}
}
