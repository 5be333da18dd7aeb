package cz.quatano.android.dtest.fragment.tests;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.activity.TestResults;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.api.loader.LoginLoader;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

/** The steps a user takes through the test results, shared by the tests of this package. */
final class Screens {

	private Screens() {
	}

	/**
	 * Starts the stub server, chooses the Czech region and logs in as the server's user, who has bought "Káva"
	 * (102): LoginLoader stores the receipts.
	 */
	static void login() {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Properties.setRegion(app, "cz");
		User user = new User("jan.novak@example.com", "heslo123");
		AtomicReference<LoginLoader.Response> response = new AtomicReference<>();
		Thread worker = new Thread(() -> response.set(new LoginLoader(app, user).loadInBackground()));
		worker.start();
		Wait.until(() -> !worker.isAlive());
		if (response.get() == null || response.get().isError()) {
			throw new AssertionError("login failed");
		}
		Properties.setUser(app, user);
	}

	/** The dashboard's "test results" button. */
	static TestResults fromDashboard() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.btnTestResults).performClick();
		TestResults activity = Robolectric.buildActivity(TestResults.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static ListView list(BaseFragmentActivity activity) {
		return ((ListFragment) activity.getCurrentFragment()).getListView();
	}

	/** Waits for the current list to have the given number of rows, then taps one of them. */
	static void open(BaseFragmentActivity activity, int rows, int position) {
		Wait.until(() -> list(activity).getAdapter().getCount() == rows);
		shadowOf(list(activity)).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Test results → Potraviny → the subcategory at the position (1 Jogurty, free; 2 Káva, bought after login; 4 Čokolády, locked after login). */
	static TestResults openSubCategory(int position) {
		TestResults activity = fromDashboard();
		open(activity, 3, 2);
		open(activity, 5, position);
		return activity;
	}
}
