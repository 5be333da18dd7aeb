/*
 * Tests the dashboard on Robolectric: the first-start welcome and login dialogs, the screen each
 * section button starts, the why-dtest info page, and the call button with and without telephony.
 * Helpers start the activity, find dialog fragments by tag, and click dialog buttons. Each helper
 * drains the main looper, because dialogs and started intents appear only after posted work runs.
 * Most tests store a region first, and the first test shows that a stored region means no welcome
 * dialog.
 */
package cz.quatano.android.dtest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.settings.Login;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	private static DashboardActivity start() {
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Idling runs the work the activity posted while starting, such as the first-start
		// dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Fails with the tag in the message when no fragment has it, instead of a NullPointerException
	 * later.
	 */
	private static AlertDialog dialog(DashboardActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " is not shown", fragment);
		return (AlertDialog) fragment.getDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click makes the handler's effects, such as a following dialog or a
		// started activity, visible to the test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartChoosesTheRegionThenOffersLogin() {
		DashboardActivity activity = start();
		// The welcome dialog's negative button stores region sk.
		click(dialog(activity, "welcome"), DialogInterface.BUTTON_NEGATIVE);

		assertEquals("sk", Properties.getRegion(activity));
		click(dialog(activity, "loginDialog"), DialogInterface.BUTTON_POSITIVE);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseFragmentActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Login.class.getName(), login.getStringExtra("fragment"));

		// A second start with the region already stored shows no welcome dialog.
		assertNull(start().getSupportFragmentManager().findFragmentByTag("welcome"));
	}

	@Test
	public void sectionButtonsOpenTheirScreens() {
		Properties.setRegion(RuntimeEnvironment.getApplication(), "cz");
		DashboardActivity activity = start();
		// Buttons and expected screens pair up by index, so both search and test results open
		// TestResults.
		int[] buttons = { R.id.btnTestResults, R.id.btnHelpdesk, R.id.btnShoppingGuide, R.id.btnDangerProducts,
				R.id.btnEmulgators, R.id.btnSettings, R.id.btnSearch };
		Class<?>[] screens = { TestResults.class, Helpdesk.class, ShoppingGuide.class, DangerProducts.class,
				Emulgators.class, Settings.class, TestResults.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void whyDtestShowsItsInfoPage() {
		Properties.setRegion(RuntimeEnvironment.getApplication(), "cz");
		DashboardActivity activity = start();
		activity.findViewById(R.id.whyDtest).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();

		ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, intent).setup();
		assertFalse(info.get().isFinishing());
		assertEquals(activity.getString(R.string.why_dtest), info.get().getTitle().toString());
		assertNotNull(info.get().findViewById(android.R.id.content));
	}

	@Test
	public void callButtonOffersTwoNumbersInCzechRepublicAndDialsDirectlyElsewhere() {
		Application app = RuntimeEnvironment.getApplication();
		// Reports telephony and registers a dialer activity for tel ACTION_DIAL intents, so the
		// app sees both a phone and a handler.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addDataScheme("tel");
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("phone", "Dialer"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("phone", "Dialer"), dial);

		Properties.setRegion(app, "cz");
		DashboardActivity activity = start();
		activity.findViewById(R.id.btnCall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView numbers = dialog(activity, "callChoose").getListView();
		// In region cz the call button offers a two-item list; item 1 is the helpdesk, which dials
		// +420555000000.
		assertEquals(2, numbers.getAdapter().getCount());
		assertEquals(activity.getString(R.string.helpdesk), numbers.getAdapter().getItem(1).toString());
		numbers.performItemClick(null, 1, 1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("+420555000000", call.getData().getSchemeSpecificPart());

		// Switching to sk on the same activity makes the button dial the subscription phone
		// directly, with spaces removed, and no list is shown first.
		Properties.setRegion(app, "sk");
		activity.findViewById(R.id.btnCall).performClick();
		call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Properties.getSubscriptionPhone(app).replace(" ", ""), call.getData().getSchemeSpecificPart());
	}

	@Test
	public void withoutTelephonyTheCallButtonExplainsThereIsNoPhone() {
		Properties.setRegion(RuntimeEnvironment.getApplication(), "sk");
		// Without the telephony feature no activity starts, and a dialog tagged call is shown
		// instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		DashboardActivity activity = start();
		activity.findViewById(R.id.btnCall).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(dialog(activity, "call").isShowing());
	}
}
