/*
 * Exercises login from the settings screen against the stub server, with the login fragment hosted
 * by BaseFragmentActivity through an extra naming it. Login stores the user and merges the
 * account's receipts with those saved on the device, and the following logout removes the
 * account's receipts again. Availability of a subcategory is read through forceGetAvailability:
 * the tests treat -1 as not unlocked and a time later than now as paid. A second test feeds
 * invalid input, a wrong password and a stopped server, and reads each error dialog's message.
 */
package cz.quatano.android.dtest.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.dtest.tools.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The Robolectric application, used as Context for Properties, strings and the database.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestServer.start();
		// Region is stored state that other tests change, so it is set to cz each time.
		Properties.setRegion(app, "cz");
	}

	/** The dashboard's Settings button, then the screen it opens. */
	static Activity openSettings() {
		// The dashboard button only records an intent, so the settings activity is built from that
		// intent by hand.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.btnSettings).performClick();
		return Robolectric.buildActivity(cz.quatano.android.dtest.activity.Settings.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
	}

	private static long availability(DatabaseHelper helper, int subcategory) {
		// Builds a SubCategory whose in-app id follows the pattern, e.g. 102 gives
		// cz.dtest.test.102, and asks the database how long it is available.
		return new SubCategory(subcategory, 1, "", "cz.dtest.test." + subcategory, 39.0, null).forceGetAvailability(helper);
	}

	private static List<String> hashes(DatabaseHelper helper) throws Exception {
		List<String> hashes = new ArrayList<>();
		// Collects the hashes of all stored receipts, whatever their source.
		for (Receipt receipt : helper.getReceiptDao().queryForAll()) {
			hashes.add(receipt.getReceiptHash());
		}
		return hashes;
	}

	@Test
	public void loginFromSettingsKeepsTheUserAndTheirReceiptsUntilLogout() throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// A receipt saved on the device for subcategory 103 before login, which must outlast the
		// logout.
		BillingHelper.saveReceipt("{}", "android-103", 103);
		// A stored email alone is not a login, so settings still show the logged-out text.
		Properties.setEmail(app, "jan.novak@example.com");
		Activity settings = openSettings();
		TextView user = settings.findViewById(R.id.user);
		assertEquals(app.getString(R.string.settings_logged_out), user.getText().toString());
		assertEquals(-1, availability(helper, 102));

		settings.findViewById(R.id.login).performClick();
		// Settings start a BaseFragmentActivity that names Login in EXTRA_FRAGMENT_NAME, and the
		// test builds that activity from the intent.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Login.class.getName(), intent.getStringExtra(BaseFragmentActivity.EXTRA_FRAGMENT_NAME));
		Activity login = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
		// The stored email pre-fills the form.
		assertEquals("jan.novak@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
		((EditText) login.findViewById(R.id.password)).setText("heslo123");
		login.findViewById(R.id.login).performClick();
		// The login activity finishes after the server answers, so the wait covers the round trip.
		Wait.until(login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("heslo123", Properties.getUser(app).getPass());
		// The account's receipts from the server are stored next to the device's own.
		assertTrue(hashes(helper).containsAll(List.of("web-jan-102", "web-jan-202", "android-103")));
		// Of the account's receipts, the one for 102 unlocks it, while 202 stays locked.
		assertTrue("the bought subcategory opens as paid", availability(helper, 102) > System.currentTimeMillis());
		assertEquals("the expired receipt opens nothing", -1, availability(helper, 202));
		settings = openSettings();
		user = settings.findViewById(R.id.user);
		assertEquals(app.getString(R.string.settings_logged_in, "jan.novak@example.com"), user.getText().toString());

		// With a user stored, the same button logs out.
		settings.findViewById(R.id.login).performClick();
		assertFalse(Properties.isUser(app));
		// Only the receipt saved on the device is left, and it keeps 103 unlocked.
		assertEquals(List.of("android-103"), hashes(helper));
		assertEquals(-1, availability(helper, 102));
		assertTrue(availability(helper, 103) > 0);
		// The text on the already open settings screen updates in place.
		assertEquals(app.getString(R.string.settings_logged_out), user.getText().toString());
	}

	private static String message(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Clearing the recorded dialogs makes the wait below see only the dialog this click shows.
		ShadowDialog.reset();
		login.findViewById(R.id.login).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is read from the dialog's android.R.id.message view.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void eachFailureShowsItsMessageAndKeepsTheUserLoggedOut() {
		// The login fragment is hosted directly, without passing through settings.
		Activity login = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent(app, BaseFragmentActivity.class)
				.putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_NAME, Login.class.getName())).setup().get();
		// The first two messages are app strings, the third is the text the server answers with,
		// shown as it stands.
		assertEquals(app.getString(R.string.wrong_email), message(login, "jan.novak@", "heslo123"));
		assertEquals(app.getString(R.string.no_password), message(login, "jan.novak@example.com", ""));
		assertEquals("Nesprávný e-mail nebo heslo", message(login, "jan.novak@example.com", "heslo"));
		TestServer.stop();
		try {
			// A stopped server gives the connection error text.
			assertEquals(app.getString(R.string.connection_error), message(login, "jan.novak@example.com", "heslo123"));
		} finally {
			TestServer.start();
		}
		// None of the attempts stored a user or closed the screen.
		assertNull(Properties.getUser(app));
		assertFalse(login.isFinishing());
	}
}
