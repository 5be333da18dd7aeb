/*
 * Drives the helpdesk screens in Robolectric against the stub server: advice categories, a
 * category's articles, and an article's text with share and certificate-error handling. It also
 * covers screen recreation, the call menu item and loading with the server stopped. The list, menu
 * and share helpers come from the shopping guide test, so every fragment read through current
 * first idles the main looper. Each test starts with the server running; the one that stops it
 * restarts it in finally.
 */
package cz.quatano.android.dtest.fragment.helpdesk;

import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.click;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.clickMenu;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.current;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.html;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.menuItem;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.recreateAndCheckRows;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.rows;
import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.Helpdesk;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

/**
 * The helpdesk against the stub server: advice categories, their articles, an article, and the call item.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskTest {

	/**
	 * The categories in the server's list order; the offline test compares stored rows with them.
	 */
	private static final List<String> CATEGORIES = Arrays.asList("Bydlení", "Reklamace", "Smlouvy");

	private Helpdesk activity;

	@Before
	public void newInstall() {
		TestServer.start();
	}

	/**
	 * Builds a fresh Helpdesk through setup and replaces the field, so later reads go to the
	 * newest screen.
	 */
	private void open() {
		activity = Robolectric.buildActivity(Helpdesk.class).setup().get();
	}

	@Test
	public void categoriesLeadToArticlesAndTheirText() {
		open();
		AdviceCategoryList categories = current(activity);
		assertEquals(CATEGORIES, rows(categories, 3, android.R.id.text1));
		// Position 1 is the second category, whose articles the server returns.
		click(categories, 1);

		AdviceArticleList articles = current(activity);
		assertEquals("Reklamace", activity.getTitle());
		assertEquals(Arrays.asList("Lhůta pro reklamaci", "Vrácení zboží z e-shopu"), rows(articles, 2, android.R.id.text1));
		String request = TestServer.received("getAdviceArticles");
		// The request holds the category's server id and the stored region; on failure the request
		// body itself is the assertion message.
		assertTrue(request, request.contains("\"adviceCategoryId\":1") && request.contains("\"region\":\"cz\""));
		click(articles, 0);

		View detail = ((AdviceArticleDetailFragment) current(activity)).getView();
		assertEquals("Lhůta pro reklamaci", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		// The article text is loaded into the WebView with loadDataWithBaseURL, which html reads
		// back.
		assertTrue(html(detail.findViewById(R.id.webView1)).contains("Vadu lze reklamovat 24 měsíců."));
		clickMenu(activity, R.string.action_share);
		assertEquals(Arrays.asList("Lhůta pro reklamaci", "https://www.testing-portal.example/poradna/11"), shared(activity));

		// A certificate that cannot be verified: even "Continue" leaves the page unloaded.
		WebView body = detail.findViewById(R.id.webView1);
		// Records which handler method the page's WebViewClient called.
		StringBuilder answer = new StringBuilder();
		// The client is taken from the shadow and called directly with a null SslError, standing
		// for a certificate that fails verification.
		shadowOf(body).getWebViewClient().onReceivedSslError(body, new SslErrorHandler() {
			@Override public void proceed() { answer.append("proceed"); }
			@Override public void cancel() { answer.append("cancel"); }
		}, null);
		// Presses the positive button of the dialog the client showed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only cancel ran, once; proceed would have added its own word.
		assertEquals("cancel", answer.toString());
	}

	@Test
	public void aRecreatedScreenBuildsItsListRowsForTheNewActivity() {
		ActivityController<Helpdesk> controller = Robolectric.buildActivity(Helpdesk.class).setup();
		// Waits for the categories before recreating.
		rows(current(controller.get()), 3, android.R.id.text1);
		recreateAndCheckRows(controller);
		// The second category's articles are loaded, and that screen is recreated too.
		click(current(controller.get()), 1);
		rows(current(controller.get()), 2, android.R.id.text1);
		recreateAndCheckRows(controller);
	}

	@Test
	public void theCallItemDialsTheCzechHelplineOrExplainsThereIsNoPhone() {
		// A dialer activity with a tel DIAL filter and the telephony feature are registered so the
		// dial intent resolves.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addDataScheme("tel");
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addActivityIfNotPresent(new ComponentName("phone", "Dialer"));
		shadowOf(pm).addIntentFilterForActivity(new ComponentName("phone", "Dialer"), dial);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		open();
		// Called only to idle the looper so the options menu exists before clickMenu searches it.
		current(activity);
		clickMenu(activity, R.string.action_call);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The scheme-specific part of the tel URI is the dialed number.
		assertEquals("+420555010010", call.getData().getSchemeSpecificPart());

		// Without telephony the item starts nothing and instead shows a dialog fragment tagged
		// call.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		clickMenu(activity, R.string.action_call);
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("call")).getDialog();
		assertEquals(activity.getString(R.string.no_phone_message), shadowOf(dialog).getMessage().toString());

		// Region is stored state; a screen rebuilt in the sk region has no call item at all.
		Properties.setRegion(activity, "sk");
		open();
		current(activity);
		assertNull(menuItem(activity, R.string.action_call));
	}

	@Test
	public void withTheServerStoppedTheOfflineTextShowsUntilCategoriesAreStored() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept to restore it after the offline step.
		NetworkInfo network = cm.getActiveNetworkInfo();
		TestServer.stop();
		try {
			open();
			AdviceCategoryList failed = current(activity);
			Wait.until(() -> failed.getListView().getEmptyView() != null && failed.getListView().getEmptyView().isShown());
			assertEquals(activity.getString(R.string.connection_error), ((TextView) failed.getListView().getEmptyView()).getText().toString());
			// Waiting for the loaders to end keeps the failed load from running into the next
			// screen.
			Wait.until(() -> !failed.getLoaderManager().hasRunningLoaders());

			// No active network: a fresh screen with nothing stored shows the offline text, not
			// the connection error.
			shadowOf(cm).setActiveNetworkInfo(null);
			open();
			AdviceCategoryList empty = current(activity);
			assertEquals(activity.getString(R.string.load_error_offline), ((TextView) empty.getListView().getEmptyView()).getText().toString());
			// its load ends before the server is back, so no late answer stores the categories
			Wait.until(() -> !empty.getLoaderManager().hasRunningLoaders());

			// Network and server are back, and this run stores the categories.
			shadowOf(cm).setActiveNetworkInfo(network);
			TestServer.start();
			open();
			rows(current(activity), 3, android.R.id.text1);
			// Stopped again, the stored categories still show in the server's order.
			TestServer.stop();
			open();
			assertEquals(CATEGORIES, rows(current(activity), 3, android.R.id.text1));
			// The second category's articles were never loaded, so that list reports the
			// connection error.
			click(current(activity), 1);
			AdviceArticleList articles = current(activity);
			Wait.until(() -> articles.getListView().getEmptyView() != null && articles.getListView().getEmptyView().isShown());
			assertEquals(activity.getString(R.string.connection_error), ((TextView) articles.getListView().getEmptyView()).getText().toString());
		} finally {
			// Restarted even on failure, so later tests find the server up.
			TestServer.start();
		}
	}
}
