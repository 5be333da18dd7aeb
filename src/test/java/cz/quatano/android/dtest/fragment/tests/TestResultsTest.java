/*
 * Robolectric tests that drive the test-results screens against the stub server: the category
 * list, a category's subcategories grouped into free or bought and locked, the paged product list
 * with its sort menu, and what lists show when the server is stopped or the device is offline.
 * Each test starts logged in through setUp, then walks the screens with the Screens helpers, which
 * tap rows and let Wait run the main looper until loaders deliver. Tests that stop the server
 * restart it before they end, because later steps and tests expect it to be running.
 */
package cz.quatano.android.dtest.fragment.tests;

import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.recreateAndCheckRows;
import static cz.quatano.android.dtest.fragment.tests.Screens.list;
import static cz.quatano.android.dtest.fragment.tests.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.TestResults;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.fragment.guide.InstructionList;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class TestResultsTest {

	/**
	 * Used for string resources and, in the offline test, for the connectivity service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Logs in before every test, which is what makes Káva count as bought in the grouping and
		// offline checks.
		Screens.login();
	}

	/**
	 * Assumes the row holds a TextView with that id; any other view fails the cast.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text of the list's last row on screen, the footer once the list is scrolled to its end. */
	private static String footer(ListView list) {
		// The last laid-out child, not the adapter's last item; when that row has no text1 this
		// returns null, so a Wait on it simply keeps polling.
		TextView text = list.getChildAt(list.getChildCount() - 1).findViewById(android.R.id.text1);
		return text == null ? null : text.getText().toString();
	}

	private static JsonObject lastRequest(String method) {
		// The server returns every request body recorded for the method as one array, so the last
		// element is the newest call; with no calls, get(-1) throws.
		JsonArray all = JsonParser.parseString(TestServer.received(method)).getAsJsonArray();
		return all.get(all.size() - 1).getAsJsonObject();
	}

	/** Scrolls to the list's last row, as a user does to reach the "load more" footer. */
	private static void scrollToEnd(ListView list) {
		// With 16 rows this selects position 15, the footer; idling lets the list lay out that row
		// so it can start the next load.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void categoriesShowTheServersCategoriesWithImages() {
		TestResults activity = Screens.fromDashboard();
		ListView list = list(activity);
		Wait.until(() -> list.getAdapter().getCount() == 3);
		String[] names = { "Elektronika", "Kosmetika", "Potraviny" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((Category) list.getAdapter().getItem(i)).getName());
			// Relies on the three rows being laid out as the list's first three children; a
			// StateListDrawable is taken as the sign that the image has arrived.
			ImageView icon = list.getChildAt(i).findViewById(android.R.id.icon);
			Wait.until(() -> icon.getDrawable() instanceof StateListDrawable);
		}
	}

	@Test
	public void aCategoryGroupsItsSubcategoriesIntoFreeOrBoughtAndLocked() {
		TestResults activity = Screens.fromDashboard();
		// Taps position 2, Potraviny, the third category above.
		open(activity, 3, 2);
		ListView list = list(activity);
		// Five rows: two group titles and three subcategories.
		Wait.until(() -> list.getAdapter().getCount() == 5);
		shadowOf(Looper.getMainLooper()).idle();

		// Formatted with the same pattern and the default time zone, so the label reads the until
		// text, a space, then day and month.
		String until = app.getString(R.string.until) + " " + new SimpleDateFormat("dd.MM.").format(new Date(4102444800000L));
		String[] rows = { app.getString(R.string.bought_and_free), "Jogurty", "Káva", app.getString(R.string.other), "Čokolády" };
		// A null skips the text2 check, here for both title rows and for the locked row.
		String[] labels = { null, app.getString(R.string.free), until, null, null };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i], text(row, android.R.id.text1));
			if (labels[i] != null) {
				assertEquals(labels[i], text(row, android.R.id.text2));
			}
		}
		// Row 4 is Čokolády, which is locked after login.
		assertEquals("a locked row shows no availability", View.GONE,
				list.getChildAt(4).findViewById(R.id.availabilityContainer).getVisibility());
		// Position 0 is a title row; the current fragment must still be the subcategory list.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("a title row opens nothing", activity.getCurrentFragment() instanceof SubCategoryList);
	}

	/** Online with the server stopped, a list with nothing stored ends its progress with the error. */
	private static void assertConnectionError(TestResults activity) {
		ListView list = list(activity);
		// The empty view appears only after the load has failed, so this waits for it before
		// reading its text.
		Wait.until(() -> list.getEmptyView() != null && list.getEmptyView().isShown());
		assertEquals(activity.getString(R.string.connection_error), ((TextView) list.getEmptyView()).getText().toString());
		// Waits until the fragment's loaders have finished, so no part of the failed load is still
		// pending when the caller goes on.
		Wait.until(() -> !activity.getCurrentFragment().getLoaderManager().hasRunningLoaders());
	}

	@Test
	public void aFailedLoadWithNothingStoredSaysSoAndARecreatedScreenLoadsAndBuildsItsOwnRows() {
		// Stopped before the dashboard is opened, so the very first category load fails.
		TestServer.stop();
		assertConnectionError(Screens.fromDashboard());
		TestServer.start();

		// A fresh activity built directly, not reached through the dashboard.
		ActivityController<TestResults> controller = Robolectric.buildActivity(TestResults.class).setup();
		recreateAndCheckRows(controller);
		open(controller.get(), 3, 2);
		Wait.until(() -> list(controller.get()).getAdapter().getCount() == 5);
		// the recreated screen loads again, on the same loader, and gets the server's new subcategory
		TestServer.setData("subcategories", "[{\"id\": 101, \"categoryId\": 1, \"name\": \"Jogurty\"},"
				+ "{\"id\": 104, \"categoryId\": 1, \"name\": \"Mléko\"},"
				+ "{\"id\": 102, \"categoryId\": 1, \"name\": \"Káva\", \"storeProductId\": \"cz.dtest.test.102\"},"
				+ "{\"id\": 103, \"categoryId\": 1, \"name\": \"Čokolády\", \"storeProductId\": \"cz.dtest.test.103\"}]");
		// After setData the free group gains Mléko: title, Jogurty, Mléko, Káva, title, Čokolády,
		// so six rows are expected.
		controller.recreate();
		ListView rows = list(controller.get());
		Wait.until(() -> rows.getChildCount() == 6);
		// The rows must be built with the recreated activity as their context, not the one it
		// replaced.
		assertSame(controller.get(), rows.getChildAt(1).getContext());

		TestServer.stop();
		controller.get().onBackPressed();
		// Elektronika was never opened, so with the server stopped nothing is stored and the
		// connection error must show.
		open(controller.get(), 3, 0);
		assertConnectionError(controller.get());
	}

	@Test
	public void productListShowsFifteenThenLoadsMoreAndResortsByAnotherOrder() {
		TestResults activity = Screens.openSubCategory(1);
		ListView list = list(activity);
		// 16 rows: a first page of 15 products plus the footer row.
		Wait.until(() -> list.getAdapter().getCount() == 16);
		JsonObject first = lastRequest("getProducts");
		assertEquals(0, first.get("offset").getAsInt());
		assertEquals(15, first.get("limit").getAsInt());
		assertEquals(Product.ORDER_DATE, first.get("order").getAsInt());

		scrollToEnd(list);
		// At least 20 rows means the second page has arrived; the second recorded getProducts
		// request must start at offset 15.
		Wait.until(() -> list.getAdapter().getCount() >= 20);
		assertEquals(15, JsonParser.parseString(TestServer.received("getProducts")).getAsJsonArray().get(1)
				.getAsJsonObject().get("offset").getAsInt());
		scrollToEnd(list);
		// After a second scroll the list must settle at exactly 20 rows.
		Wait.until(() -> list.getAdapter().getCount() == 20);

		// The first options item holds the sort orders as a submenu.
		SubMenu sort = shadowOf(activity).getOptionsMenu().getItem(0).getSubMenu();
		assertEquals("a free subcategory offers all six orders", 6, sort.size());
		assertEquals(Product.getSortText(Product.ORDER_AZ, activity), sort.getItem(0).getTitle());
		((MenuItemImpl) sort.getItem(0)).invoke();
		// Changing the order reloads from the start, so the count falls back to 16 and the newest
		// request carries order 1.
		Wait.until(() -> list.getAdapter().getCount() == 16 && lastRequest("getProducts").get("order").getAsInt() == 1);
		assertEquals("Activia bílý jogurt", ((Product) list.getAdapter().getItem(0)).getName());
		// Compares pairs (0,1) through (13,14), the first 15 products; row 15 is the footer and is
		// left out.
		for (int i = 1; i < 15; i++) {
			String previous = ((Product) list.getAdapter().getItem(i - 1)).getName();
			assertTrue(previous.compareToIgnoreCase(((Product) list.getAdapter().getItem(i)).getName()) <= 0);
		}

		// The bottom bar leads to the category's shopping guide, whose list has two rows.
		activity.findViewById(R.id.bottomBar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the shopping guide of the category", activity.getCurrentFragment() instanceof InstructionList);
		Wait.until(() -> list(activity).getAdapter().getCount() == 2);
	}

	@Test
	public void withoutConnectionListsAlreadyLoadedComeFromTheDatabase() {
		// Loads Jogurty's first two pages online so that they are stored for the offline part.
		TestResults online = Screens.openSubCategory(1);
		ListView products = list(online);
		Wait.until(() -> products.getAdapter().getCount() == 16);
		scrollToEnd(products);
		Wait.until(() -> products.getAdapter().getCount() >= 20);

		TestServer.stop();
		try {
			// A null active network makes the device count as offline on top of the stopped
			// server.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			String offline = app.getString(R.string.load_error_offline);
			TestResults activity = Screens.fromDashboard();
			open(activity, 3, 2);
			open(activity, 5, 1);
			ListView list = list(activity);
			Wait.until(() -> list.getAdapter().getCount() == 16);
			scrollToEnd(list);
			// 21 rows: the 20 stored products plus the footer, with Activia as the 20th product.
			Wait.until(() -> list.getAdapter().getCount() == 21);
			assertEquals("Activia bílý jogurt", ((Product) list.getAdapter().getItem(19)).getName());
			scrollToEnd(list);
			// Nothing more is stored and there is no network, so the footer turns into the offline
			// message.
			Wait.until(() -> offline.equals(footer(list)));

			activity.onBackPressed();
			// Káva was never loaded, so its list holds only the footer row.
			open(activity, 5, 2);
			Wait.until(() -> offline.equals(footer(list(activity))));
			assertEquals("a list never loaded has no products", 1, list(activity).getAdapter().getCount());
		} finally {
			// Runs even when an assertion fails, so the server is up again for the next test.
			TestServer.start();
		}
	}
}
