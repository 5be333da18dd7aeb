/*
 * Checks the settings screen against the stub server: switching region clears stored data that
 * belongs to the region and makes the next loads ask for the new one. The push checkbox uploads
 * its flag together with the stored token, and the info block shows the app version. Settings are
 * opened from the dashboard through the login test's helper, and region is reset to cz before each
 * test.
 */
package cz.quatano.android.dtest.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.SubCategoryLoader;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.dtest.firebase.FirebasePreferences;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.lib.downloader.Downloader;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestServer.start();
		Properties.setRegion(app, "cz");
	}

	@Test
	public void switchingTheRegionClearsItsListsAndTheNextComeForIt() throws Exception {
		// Runs the loader's background work on a separate thread and polls until that thread ends,
		// so its results are stored before the asserts.
		Runnable loadList = () -> {
			Thread load = new Thread(() -> new SubCategoryLoader(1, app).loadInBackground());
			load.start();
			Wait.until(() -> !load.isAlive());
		};
		loadList.run();
		// The load also stores subscription prices, here the cz yearly value.
		assertEquals(1290, Properties.getSubscriptionYear(app), 0);
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// A saved subcategory and a last-update time are stored state the region switch must
		// clear.
		new SubCategory(102, 1, "Káva", "cz.dtest.test.102", 39.0, null).save(helper);
		Properties.setLastUpdate("AdviceArticleLoader1", 1700000000, app);
		Activity settings = LoginTest.openSettings();

		// Tapping the sk option switches region at once, without any further confirmation.
		settings.findViewById(R.id.regionSk).performClick();
		assertEquals("sk", Properties.getRegion(app));
		assertEquals(0, helper.getSubCategoryDao().countOf());
		assertEquals(0, Properties.getLastUpdate("AdviceArticleLoader1", app));

		// Loading again asks for sk and stores its prices, e.g. 1.49 for subcategory 102 where it
		// had 39.0.
		loadList.run();
		assertEquals(1.49, helper.getSubCategoryDao().queryForId(102).getInAppPrice(), 0);
		assertTrue(TestServer.received("getAplicationState").contains("\"region\":\"sk\""));
		assertEquals(49.9, Properties.getSubscriptionYear(app), 0);
		assertEquals(4.9, Properties.getSubscriptionMonth(app), 0);
		assertEquals(34.9, Properties.getSubscriptionElectronicYear(app), 0);
		assertEquals(3.9, Properties.getSubscriptionReccuring(app), 0);
	}

	@Test
	public void thePushSwitchSendsTheFlagWithTheStoredToken() {
		Activity settings = LoginTest.openSettings();
		FirebasePreferences push = new FirebasePreferences(app);
		// Opening settings uploads the current state; waiting for that upload keeps it apart from
		// the toggles below.
		Wait.until(() -> push.getPreferenceModel().wasChangeUploadedToServer);
		CheckBox box = settings.findViewById(R.id.push);
		assertTrue(box.isChecked());

		box.performClick();
		Wait.until(() -> push.getPreferenceModel().wasChangeUploadedToServer);
		// Unchecking sends enabled false.
		assertFalse(push.getPreferenceModel().isFirebaseEnabled);
		// The downloader skips a request equal to one sent in the last 5 s (here: the first upload).
		Downloader.getInstance(app).clearRequesHistory();
		// Checking again sends a body equal to the first upload, which the cleared history now
		// lets through.
		box.performClick();
		Wait.until(() -> push.getPreferenceModel().wasChangeUploadedToServer);

		JsonArray sent = JsonParser.parseString(TestServer.received("push")).getAsJsonArray();
		int last = sent.size() - 1;
		for (int i = 0; i < 2; i++) {
			// The last two bodies are the disable and the re-enable: i 0 reads index last - 1 with
			// enabled false, i 1 reads last with enabled true.
			JsonObject body = sent.get(last - 1 + i).getAsJsonObject();
			assertEquals(push.getPreferenceModel().token, body.get("registerId").getAsString());
			assertEquals(i == 1, body.get("enabled").getAsBoolean());
		}
	}

	@Test
	public void theInfoBlockShowsTheAppVersion() {
		TextView version = LoginTest.openSettings().findViewById(R.id.info).findViewById(R.id.version);
		// Only the suffix is compared, since a label string comes before the version.
		assertTrue(version.getText().toString().endsWith(" 1.0 (1)"));
	}
}
