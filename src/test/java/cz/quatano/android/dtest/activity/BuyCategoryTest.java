/*
 * Drives the category purchase on Robolectric. Set-up loads subcategory 1 and the product list of
 * category 103 from the test server on a worker thread and stores a user. Each test then registers
 * an InAppBillingService for the billing bind and buys through BuyCategory. The buy helper clicks
 * buy, builds the PurchaseScreen from the pending intent BuyCategory sends, and passes that
 * screen's result back to BuyCategory. One test pays nothing and the other returns a signed
 * purchase the app rejects; both expect result code 11 and no receipt for category 103.
 */
package cz.quatano.android.dtest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.ProductListLoader;
import cz.quatano.android.dtest.api.loader.SubCategoryLoader;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class BuyCategoryTest {

	/** The billing stand-in switched to paid: the purchase comes back, but not signed with the app's key. */
	static class PaidBillingService extends InAppBillingService {
		/**
		 * Holds the developer payload BuyCategory sent, so the test can check that it is all
		 * digits.
		 */
		String payload;

		PaidBillingService(Application app) {
			super(app);
		}

		@Override
		protected Intent purchase(String sku, String developerPayload) {
			payload = developerPayload;
			return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\""
							+ developerPayload + "\",\"purchaseToken\":\"t1\"}")
					.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vIGtleSBvZiB0aGUgYXBw");
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Chocolates (103, locked) and their products in the database, as the lists leave them; a user who holds no receipt. */
	@Before
	public void browsedToLockedCategory() {
		TestServer.start();
		// The loaders' loadInBackground calls run off the main thread and are awaited, so the
		// database rows exist before any activity starts.
		Thread lists = new Thread(() -> {
			new SubCategoryLoader(1, app).loadInBackground();
			new ProductListLoader(app, new ProductListLoader.Request(103, 0, 20, 0, "")).loadInBackground();
		});
		lists.start();
		Wait.until(() -> !lists.isAlive());
		Properties.setUser(app, new User("jan.novak@example.com", "heslo123"));
	}

	/** Registers the stand-in as the device's Play billing service. */
	static void registerBilling(InAppBillingService service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
	}

	/** Clicks buy, lets the Play purchase screen answer and hands its result back to BuyCategory. */
	private static void buy(BuyCategory activity) {
		activity.findViewById(R.id.buy).performClick();
		// The purchase request is sent asynchronously, so the helper waits for BuyCategory's
		// intent-sender request before reading it.
		Wait.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		PurchaseScreen play = Robolectric.buildActivity(PurchaseScreen.class, screen).create().get();
		// Forwards the original request code together with the purchase screen's own result code
		// and intent, as the system would once that screen closes.
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		// Waiting for BuyCategory to finish means the result code that callers assert afterwards
		// has already been set.
		Wait.until(activity::isFinishing);
	}

	private static String text(BuyCategory activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void lockedCategoryShowsServerPriceAndAnUnpaidPurchaseEndsInTheFailureDialog() {
		registerBilling(new InAppBillingService(app));
		ProductNotPaidDetailActivity detail = Robolectric.buildActivity(ProductNotPaidDetailActivity.class,
				new Intent(app, ProductNotPaidDetailActivity.class).putExtra("id", 10301)).setup().get();
		detail.findViewById(R.id.buyCategory).performClick();
		Intent buyIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		BuyCategory buy = Robolectric.buildActivity(BuyCategory.class, buyIntent).setup().get();
		// Waits until the server has received a getNonce request naming 103, the price text is
		// filled in, and buy is enabled.
		Wait.until(() -> TestServer.received("getNonce").contains("103") && text(buy, R.id.price).equals("39 Kč")
				&& buy.findViewById(R.id.buy).isEnabled());

		// The expected date is today plus 14 days, formatted with the same helper the assertion
		// compares against.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DATE, 14);
		assertEquals("Čokolády", text(buy, R.id.category));
		assertEquals("Available until " + StringTimeUtils.getDateString(expiry.getTime()), text(buy, R.id.date));
		assertEquals("Buy", text(buy, R.id.buy));

		buy(buy);
		assertEquals(11, shadowOf(buy).getResultCode());
		assertNull(Receipt.forCategory(app, 103));
		// Hands the same result code 11 to the detail screen that launched BuyCategory, which
		// answers with the Payment failed dialog.
		shadowOf(detail).receiveResult(buyIntent, 11, null);
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Payment failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void paidPurchaseNotSignedWithTheAppKeyIsRejected() {
		PaidBillingService paid = new PaidBillingService(app);
		registerBilling(paid);
		BuyCategory buy = Robolectric.buildActivity(BuyCategory.class,
				new Intent(app, BuyCategory.class).putExtra("category", 103)).setup().get();
		Wait.until(() -> TestServer.received("getNonce").contains("103") && buy.findViewById(R.id.buy).isEnabled());

		buy(buy);
		// The payload handed to billing must consist of digits only.
		assertTrue(paid.payload.matches("\\d+"));
		assertEquals(11, shadowOf(buy).getResultCode());
		assertNull(Receipt.forCategory(app, 103));
	}
}
