/*
 * Opens the test-categories screen the way a user does, through the dashboard's search button. It
 * then checks that the screen arrives with its search field open and focused. Back presses unwind
 * in two steps: the first closes the search and the second finishes the screen.
 * openSearchFromDashboard is public and static so that other tests can start from the same state.
 */
package cz.quatano.android.dtest.activity.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.activity.TestResults;
import cz.quatano.android.dtest.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BaseSearchActivityTest {

	/** The dashboard's search button, as a user taps it: the test categories with the search field open. */
	public static TestResults openSearchFromDashboard() {
		TestServer.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.btnSearch).performClick();
		// Robolectric records the intent the click starts instead of launching it, so the test
		// builds TestResults from that recorded intent.
		TestResults activity = Robolectric.buildActivity(TestResults.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		// Idling the main looper runs posted work, such as opening the search field, before the
		// activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void dashboardSearchOpensFocusedAndBackClosesSearchThenScreen() {
		TestResults activity = openSearchFromDashboard();
		assertTrue(activity.isSearchOpen());
		assertTrue(activity.findViewById(R.id.abs__search_src_text).hasFocus());

		// The first back press only closes the search field and leaves the screen running.
		activity.onBackPressed();
		assertFalse(activity.isSearchOpen());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
