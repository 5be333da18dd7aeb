package cz.quatano.android.dtest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application under Robolectric, which uses it in place of DTestApp: each test starts as a new install.
 * Robolectric keeps static fields from one test to the next, so the database helper of the previous test's
 * app and the app-wide flags are dropped before each test, and the downloads still running (a "load more", a push
 * token) end on the test that started them: the Downloader posts their end to the main looper, and run during the
 * next test's set-up it fails that test.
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
		try {
			for (int i = 0; i < 25; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
