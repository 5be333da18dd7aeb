/*
 * Drives the payment screen under Robolectric against the local test server and checks the two
 * ways it can end in failure. The first is an error page reported by its web view; the second is a
 * request the server rejects. pay builds a fully set-up activity from an intent carrying the
 * extras the screen reads, and only the email extra changes between the two cases. Both cases end
 * by reading the result code and result intent the activity set before finishing.
 */
package cz.quatano.android.dtest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

	private static PaymentActivity pay(String email) {
		// The intent is built against the application context and handed to buildActivity, so the
		// activity receives these extras from its own getIntent during setup().
		return Robolectric.buildActivity(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("email", email).putExtra("pass", "tajne").putExtra("type", PaymentActivity.TYPE_RECCURING)
				.putExtra("phone", "")).setup().get();
	}

	@Test
	public void errorPageAndServerRefusalEndInFailure() {
		TestServer.start();
		PaymentActivity web = pay("eva@example.com");
		WebView webView = (WebView) web.findViewById(2120);
		// The check below calls the installed web view client directly, so the test first waits
		// until the view has loaded some URL.
		Wait.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// Calling onPageFinished with URL_ERR makes the client act as though the page had landed
		// on the error address, and that alone finishes the activity.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, PaymentActivity.URL_ERR);
		assertTrue(web.isFinishing());
		assertEquals(11, shadowOf(web).getResultCode());

		// An address with no domain makes the server refuse the request, and the activity passes
		// the server's message back in the "message" extra.
		PaymentActivity refused = pay("eva");
		// The refusal comes back from a network call, so the test polls until the activity
		// finishes instead of checking right away.
		Wait.until(refused::isFinishing);
		assertEquals(PaymentActivity.ERROR_API, shadowOf(refused).getResultCode());
		assertEquals("Neplatný e-mail", shadowOf(refused).getResultIntent().getStringExtra("message"));
	}
}
