/*
 * Opens rows of the emulgator list into their detail fragment and checks where the text comes
 * from. Online, the server fills it in and the page can be shared. Offline, the bundled text
 * stored on the device is shown. With no stored text there is an offline message, or a connection
 * error when a network exists but the server is down. open builds the activity on its first call
 * and goes back to the list on later calls, then clicks a row and waits for the detail. text
 * returns the HTML loaded into the detail's web view, or an empty string while that view is not
 * visible. The "cs" qualifier fixes the locale that requests send.
 */
package cz.quatano.android.dtest.fragment.emulgators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.Emulgators;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

/**
 * A row of the emulgator list opens its detail, which the server fills in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "cs")
public class EmulgatorDetailFragmentTest {

	/**
	 * Kept between open calls, so later rows of one test are opened from the same activity.
	 */
	private Emulgators activity;

	@Before
	public void newInstall() {
		TestServer.start();
	}

	@After
	public void serverBackOn() {
		TestServer.start();
	}

	private View open(int row) {
		// Only the first call builds the activity, and later calls press back to leave the detail
		// that is open.
		if (activity == null) {
			activity = Robolectric.buildActivity(Emulgators.class).setup().get();
		} else {
			activity.onBackPressed();
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The row index is passed both as the position and as the id of the clicked item.
		list.performItemClick(null, row, row);
		Wait.until(() -> activity.getCurrentFragment() instanceof EmulgatorDetailFragment);
		return activity.getCurrentFragment().getView();
	}

	private static String text(View detail) {
		WebView text = (WebView) detail.findViewById(R.id.text);
		// A hidden web view counts as no text, so the test can check that nothing is shown.
		return text.getVisibility() == View.VISIBLE ? shadowOf(text).getLastLoadDataWithBaseURL().data : "";
	}

	@Test
	public void rowOpensTheServersTextAndSharesItsPage() {
		View detail = open(0);
		Wait.until(() -> text(detail).contains("Žluté barvivo z kurkumy."));
		assertEquals("E100 Kurkumin", activity.getTitle().toString());
		// The request carries the locale from the "cs" qualifier and id 1 for row 0.
		assertTrue(TestServer.received("getEmulgatorDetail").contains("{\"locale\":\"cs\",\"id\":1}"));

		ArrayList<View> share = new ArrayList<>();
		// The share action is found by its content description, because it is shown as an action
		// view and not as a labelled button.
		activity.getWindow().getDecorView().findViewsWithText(share, activity.getString(R.string.action_share),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		share.get(0).performClick();
		// Sharing starts a chooser, and the share intent itself is its EXTRA_INTENT.
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("E100 Kurkumin", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://www.testing-portal.example/emulgatory/E100", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void offlineTheBundledTextShowsAndWithoutOneTheOfflineTextOrOnlineAConnectionError() throws Exception {
		TestServer.stop();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored later in the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app behave as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		View detail = open(0);
		// The progress bar is hidden once the load attempt has ended.
		Wait.until(() -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// With no server and no network, row 0 still shows its stored bundled text and no offline
		// message.
		assertTrue(text(detail).contains("Přírodní žluté barvivo."));
		assertEquals(View.GONE, detail.findViewById(R.id.offline).getVisibility());

		// back to the list, to an emulgator whose detail is not stored
		activity.getHelper().getEmulgatorDetailDao().deleteById(2);
		View second = open(1);
		Wait.until(() -> second.findViewById(R.id.offline).getVisibility() == View.VISIBLE);
		assertEquals("", text(second));

		// The network is back but the server is still stopped, so a row with no stored detail
		// shows a connection error.
		shadowOf(cm).setActiveNetworkInfo(network);
		activity.getHelper().getEmulgatorDetailDao().deleteById(3);
		View third = open(2);
		Wait.until(() -> third.findViewById(R.id.offline).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.connection_error), ((TextView) third.findViewById(R.id.offline)).getText().toString());
		// The progress bar is hidden on this failure path as well.
		assertEquals(View.GONE, third.findViewById(R.id.progressBar).getVisibility());
	}
}
