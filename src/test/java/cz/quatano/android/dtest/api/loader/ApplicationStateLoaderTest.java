/*
 * Runs the application-state loader against the test server and checks what it stores. It saves
 * the subscription prices of the chosen region and sets the loaded flag. When the server's minimum
 * version is above the app's, it also starts the update screen once, and that screen's button
 * opens the store listing. load runs the loader on a worker thread and waits for it to end. The
 * Boolean it returns is false for the server's default state and true while an update is needed.
 */
package cz.quatano.android.dtest.api.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.settings.Update;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateLoaderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** Runs the loader the way BaseDownloadLoader does before any other download: on a worker thread. */
	private Boolean load() {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// loadInBackground blocks on the network, so it runs on its own thread, and the
		// AtomicReference carries its result back to the test thread.
		Thread worker = new Thread(() -> result.set(new ApplicationStateLoader(app).loadInBackground()));
		worker.start();
		Wait.until(() -> !worker.isAlive());
		return result.get();
	}

	@Test
	public void theStateBringsThePricesOfTheRegion() {
		Properties.setRegion(app, "sk");

		assertFalse(load());
		// The request carries the region set above, the platform and app version 1.
		assertEquals("[{\"region\":\"sk\",\"platform\":\"android\",\"version\":1}]", TestServer.received("getAplicationState"));
		// The prices come from the "sk" entry of the server's state data, because the region was
		// set to "sk".
		assertEquals(49.9, Properties.getSubscriptionYear(app), 0);
		assertEquals(4.9, Properties.getSubscriptionMonth(app), 0);
		assertEquals(34.9, Properties.getSubscriptionElectronicYear(app), 0);
		assertEquals(3.9, Properties.getSubscriptionReccuring(app), 0);
		assertTrue(DTestApp.appStateLoaded);
		// No update is needed, so nothing was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anUpdateNeededOpensTheUpdateScreenOnceAndItsButtonOpensTheStore() {
		// Replaces the server's state data. A minVersion of 2 is above the version 1 the request
		// sends, and the "sk" entry has no prices.
		TestServer.setData("state", "{\"minVersion\": 2, \"prices\": {\"cz\": {\"subscriptionYear\": 1290}, \"sk\": {}}}");

		assertTrue(load());
		assertTrue(Properties.isUpdateNeeded(app));
		Intent update = shadowOf(app).getNextStartedActivity();
		assertEquals(Update.class.getName(), update.getStringExtra(BaseFragmentActivity.EXTRA_FRAGMENT_NAME));
		// The second load still reports that an update is needed, but it starts no screen, because
		// the flag was already on.
		assertTrue(load());
		assertNull("opened only when the flag turns on", shadowOf(app).getNextStartedActivity());

		// The recorded intent names the Update fragment for BaseFragmentActivity to host, so
		// building the activity from it shows the update screen.
		BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, update).setup().get();
		screen.findViewById(R.id.update).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is a market URI built from the app's own package name.
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
	}
}
