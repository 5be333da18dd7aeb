/*
 * Walks the subscription wizard on Robolectric against the test server. The app state with the
 * prices is first loaded on a worker thread; then the options page, the payment page and the web
 * payment screen are driven in turn. The test checks that buy is enabled only with a valid email
 * and matching passwords, and waits for PaymentActivity to load the order URL. Finally it checks
 * the wizard's result after the web screen's login prompt is cancelled.
 */
package cz.quatano.android.dtest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.loader.ApplicationStateLoader;
import cz.quatano.android.dtest.fragment.settings.Login;
import cz.quatano.android.dtest.fragment.subscription.SubscriptionOptions;
import cz.quatano.android.dtest.fragment.subscription.SubscriptionPayment;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionTest {

	/**
	 * Returns the view of the first attached wizard fragment of the given class, and fails with
	 * the class name when there is none.
	 */
	private static View page(BuySubscription wizard, Class<? extends Fragment> page) {
		for (Fragment fragment : wizard.getSupportFragmentManager().getFragments())
			if (page.isInstance(fragment))
				return fragment.getView();
		throw new AssertionError(page.getName());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The app state with the subscription prices, as the app loads it at start. */
	static void loadAppState() {
		// loadInBackground runs on its own thread and is awaited, so the prices are stored before
		// the wizard reads them.
		Thread state = new Thread(() -> new ApplicationStateLoader(RuntimeEnvironment.getApplication()).loadInBackground());
		state.start();
		Wait.until(() -> !state.isAlive());
	}

	@Test
	public void chosenOptionIsPaidOnTheWebAndTheWizardClosesWithTheSuccessMessage() {
		TestServer.start();
		loadAppState();
		BuySubscription wizard = Robolectric.buildActivity(BuySubscription.class).setup().get();
		// Lets the wizard's posted work run so its first page has a view.
		shadowOf(Looper.getMainLooper()).idle();
		View options = page(wizard, SubscriptionOptions.class);
		View electronic = options.findViewById(R.id.subElectronic).findViewById(R.id.item);
		assertEquals("890 Kč", text(electronic, R.id.price));
		electronic.performClick();
		wizard.findViewById(R.id.btnNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View payment = page(wizard, SubscriptionPayment.class);
		View buy = payment.findViewById(R.id.buy);
		assertEquals("Yearly electronic subscription", text(payment, R.id.type));
		assertEquals("890 Kč", text(payment, R.id.price));
		// Buy starts disabled; the steps below show that an address with no dot in its domain
		// keeps buy disabled, while the full address enables it.
		assertFalse(buy.isEnabled());
		((TextView) payment.findViewById(R.id.email)).setText("eva@example");
		((TextView) payment.findViewById(R.id.phone)).setText("777123456");
		((TextView) payment.findViewById(R.id.password)).setText("tajne");
		((TextView) payment.findViewById(R.id.password2)).setText("tajne");
		assertFalse(buy.isEnabled());
		((TextView) payment.findViewById(R.id.email)).setText("eva@example.com");
		assertTrue(buy.isEnabled());
		((TextView) payment.findViewById(R.id.password2)).setText("jine");
		// A differing second password disables buy again.
		assertFalse(buy.isEnabled());
		((TextView) payment.findViewById(R.id.password2)).setText("tajne");
		buy.performClick();

		Intent pay = shadowOf(wizard).getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.TYPE_YEAR_ELECTRONIC, pay.getIntExtra("type", 0));
		PaymentActivity web = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		// 2120 is the id under which PaymentActivity's WebView is looked up.
		WebView webView = (WebView) web.findViewById(2120);
		Wait.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals("https://shop.example/platby/platba.php?objednavka=1001", shadowOf(webView).getLastLoadedUrl());
		// The payYear request body must carry durationType 3 for the yearly electronic choice.
		assertTrue(TestServer.received("payYear").contains("\"durationType\":3"));

		// Simulates the web page reaching the success URL, after which PaymentActivity asks for
		// login.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, PaymentActivity.URL_OK);
		Intent login = shadowOf(web).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), login.getStringExtra("fragment"));
		// Cancelling the login still ends the web screen, whose result is then handed to the
		// wizard as the system would.
		shadowOf(web).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(web.isFinishing());
		shadowOf(wizard).receiveResult(pay, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		assertEquals("Thank you. Your subscription is active.", shadowOf(wizard).getResultIntent().getStringExtra("message"));
	}
}
