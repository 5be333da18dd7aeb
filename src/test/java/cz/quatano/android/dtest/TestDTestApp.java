package cz.quatano.android.dtest;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application under Robolectric, which uses it in place of DTestApp: each test starts as a new install.
 * Robolectric keeps static fields from one test to the next, so the database helper of the previous test's
 * app and the app-wide flags are dropped before each test.
 */
public class TestDTestApp extends DTestApp implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
		OpenHelperManager.setHelper(null);
		appStateLoaded = false;
		localeChanged = false;
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}
}
