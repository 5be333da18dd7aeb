/*
 * Checks on Robolectric that a locale change finishes an open info screen, keeps the dashboard,
 * resets the app's localeChanged flag and empties the category table. The test seeds one category,
 * starts both activities, sends a configuration with the new locale to the app, then pauses and
 * resumes each activity before asserting.
 */
package cz.quatano.android.dtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import cz.quatano.android.dtest.activity.DashboardActivity;
import cz.quatano.android.dtest.activity.InfoActivity;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DTestAppTest {

	@Test
	public void localeChangeClosesScreensAndClearsTheCache() throws Exception {
		DTestApp app = (DTestApp) RuntimeEnvironment.getApplication();
		Properties.setRegion(app, "cz");
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		Category category = new Category();
		category.setId(1);
		category.setName("Food");
		// This single row is what the final count of 0 shows was removed.
		helper.getCategoryDao().create(category);
		ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class,
				new Intent().putExtra(InfoActivity.EXTRA_LAYOUT, R.layout.info_why_dtest)).setup();

		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(new Locale("sk"));
		app.onConfigurationChanged(config);
		// The assertions below are made only after each activity has been paused and resumed
		// following the change.
		info.pause().resume();
		dashboard.pause().resume();

		assertTrue(info.get().isFinishing());
		assertFalse(dashboard.get().isFinishing());
		assertFalse(DTestApp.localeChanged);
		assertEquals(0, helper.getCategoryDao().countOf());
		// Releases the helper obtained above so its use count drops back.
		OpenHelperManager.releaseHelper();
	}
}
