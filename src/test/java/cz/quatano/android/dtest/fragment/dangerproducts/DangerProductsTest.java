/*
 * Walks the dangerous-products section against the test server's stub data. The tests cover the
 * category list, the paged product list of a category and re-sorting from the options menu. They
 * also cover a product's detail with its gallery, share and about page, and what the list and
 * detail show with the server stopped or no network. open and openToys build the activity into a
 * shared field and wait for the data, and click idles the main looper so that fragment changes
 * have happened. Every test starts with the server running and the region "cz". The server is
 * started again after each test because one test stops it.
 */
package cz.quatano.android.dtest.fragment.dangerproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DangerProducts;
import cz.quatano.android.dtest.activity.GalleryActivity;
import cz.quatano.android.dtest.activity.InfoActivity;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class DangerProductsTest {

	/** Category "Hračky" of stubs/data holds 18 products; the newest is 508, "Chrastítko Bé". */
	private static final int TOYS = 1;

	/**
	 * Set by open, and read by the helpers and tests to reach the fragment shown at the moment.
	 */
	private DangerProducts activity;

	@Before
	public void setUp() {
		TestServer.start();
		Properties.setRegion(RuntimeEnvironment.getApplication(), "cz");
	}

	/** The offline test stops the server; later tests find it running again. */
	@After
	public void tearDown() {
		TestServer.start();
	}

	private ListView open() {
		activity = Robolectric.buildActivity(DangerProducts.class).setup().get();
		ListView categories = ((CategoryList) activity.getCurrentFragment()).getListView();
		// The stub data has three categories, so a count of 3 means the server's list has arrived.
		Wait.until(() -> categories.getAdapter().getCount() == 3);
		return categories;
	}

	private ListView openToys() {
		click(open(), TOYS);
		ListView products = ((ProductList) activity.getCurrentFragment()).getListView();
		Wait.until(() -> products.isShown() && products.getAdapter().getCount() > 1);
		return products;
	}

	private static void click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		// Idling runs the fragment transaction the click posts, so getCurrentFragment returns the
		// new screen afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private MenuItem item(Menu menu, int title) {
		// Menu items are matched by their shown title against the string resource. A missing item
		// throws an AssertionError that names that title.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	@Test
	public void serverCategoriesShowAndAFullCategoryLoadsItsRestAfterTheFirst15() {
		ListView categories = open();
		// Row 0 is checked through the view the adapter builds and row 2 through the item's
		// toString, so both the shown text and the data are covered.
		assertEquals("Elektrospotřebiče", ((TextView) categories.getAdapter().getView(0, null, categories)).getText().toString());
		assertEquals("Oblečení", categories.getAdapter().getItem(2).toString());
		click(categories, TOYS);

		ListView products = ((ProductList) activity.getCurrentFragment()).getListView();
		Wait.until(() -> products.isShown() && products.getAdapter().getCount() > 1);
		assertEquals("Hračky", activity.getTitle().toString());
		ListAdapter adapter = products.getAdapter();
		// The first page holds 15 of the 18 toys, and the adapter has one row beyond them while
		// more remain.
		assertEquals(15 + 1, adapter.getCount());
		View row = adapter.getView(0, null, products);
		assertEquals("Chrastítko Bé", text(row, android.R.id.text1));
		// The expected date goes through the same StringTimeUtils formatting the app uses, so the
		// assertion does not depend on a hand-written date format.
		assertEquals(StringTimeUtils.getDateString(new Date(1691468800000L)), text(row, R.id.date));
		assertEquals("Risks: Chemické, Zranění", text(row, R.id.risks));

		// Each poll scrolls to the last row, which makes the list ask for the next page. It stops
		// once all 18 products are in and the extra row is gone.
		Wait.until(() -> {
			products.setSelection(products.getCount() - 1);
			return adapter.getCount() == 18;
		});
		// The second request starts at offset 15 with the same limit of 15, and that covers the 3
		// remaining products.
		assertTrue(TestServer.received("getDangerProducts").contains("\"offset\":15,\"limit\":15,\"order\":3"));
	}

	@Test
	public void anotherOrderResortsTheList() {
		ListView products = openToys();
		MenuItem sort = item(shadowOf(activity).getOptionsMenu(), R.string.action_sort);
		// The sort submenu has three orders.
		assertEquals(3, sort.getSubMenu().size());
		((MenuItemImpl) item(sort.getSubMenu(), R.string.sort_az)).invoke();
		Wait.until(() -> products.isShown() && products.getAdapter().getCount() > 1);
		assertEquals("Autíčko Rally", products.getAdapter().getItem(0).toString());

		// The server, like the database's NOCASE, sorts "Č" after "Z".
		((MenuItemImpl) item(sort.getSubMenu(), R.string.sort_za)).invoke();
		Wait.until(() -> products.isShown() && products.getAdapter().getCount() > 1);
		assertEquals("Čokoládové vajíčko s hračkou", products.getAdapter().getItem(0).toString());
	}

	@Test
	public void aProductOpensItsDetailAndTheAboutPage() {
		click(openToys(), 0);
		// Clicking row 0 replaces the list with the product's detail fragment.
		ProductDetailFragment detail = (ProductDetailFragment) activity.getCurrentFragment();
		View view = detail.getView();
		// The scroll view is shown only once the detail has loaded.
		Wait.until(() -> view.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);

		assertEquals("Chrastítko Bé", text(view, R.id.title));
		assertEquals("Reported " + StringTimeUtils.getDateString(new Date(1691468800000L)), text(view, R.id.date));
		assertEquals("RAPEX A12/508", text(view, R.id.source));
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		assertEquals("INFO", pager.getAdapter().getPageTitle(0));
		assertEquals("DETAIL", pager.getAdapter().getPageTitle(1));
		assertEquals("Chemické, Zranění", text(view, R.id.risks));
		WebView info = (WebView) view.findViewById(R.id.info);
		// The INFO page's web view is filled with HTML that includes the same risks text.
		assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Chemické, Zranění"));

		view.findViewById(R.id.image).performClick();
		// Tapping the image starts GalleryActivity with the product's photo URLs as a string list.
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(Arrays.asList("https://www.site.example/img/nebezpecne/508.png"),
				gallery.getStringArrayListExtra(GalleryActivity.EXTRA_PHOTOS));

		Menu menu = shadowOf(activity).getOptionsMenu();
		((MenuItemImpl) item(menu, R.string.share)).invoke();
		// Sharing starts a chooser, and the actual share intent sits inside it as EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.testing-portal.example/nebezpecne/508", share.getStringExtra(Intent.EXTRA_TEXT));

		((MenuItemImpl) item(menu, R.string.info)).invoke();
		Intent about = shadowOf(activity).getNextStartedActivity();
		// The about intent is built into a real InfoActivity to check that it opens with the
		// matching title.
		InfoActivity page = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
		assertEquals(activity.getString(R.string.danger_products_about), page.getTitle().toString());
		assertNotNull(page.findViewById(android.R.id.content));
	}

	@Test
	public void withTheServerStoppedALoadedListShowsFromTheDatabase() {
		// The first open, with the server running, fills the database. The second open, after the
		// stop, must show the list from what was stored.
		openToys();
		TestServer.stop();
		ListView products = openToys();
		assertEquals("Chrastítko Bé", products.getAdapter().getItem(0).toString());
		// The stored first page comes back as 15 products plus the extra row.
		Wait.until(() -> products.getAdapter().getCount() == 15 + 1);

		// A product whose detail was never loaded says the connection failed, and with no network at
		// all that it is offline (row 1: the database helper outlives a test, and another test loads the
		// detail of row 0).
		click(products, 1);
		TextView failed = activity.getCurrentFragment().getView().findViewById(R.id.offline);
		Wait.until(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.connection_error), failed.getText().toString());
		// Back returns to the product list so the same row can be tried again without a network.
		activity.onBackPressed();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline, and that changes the
		// message from a connection error to the offline text.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(((ProductList) activity.getCurrentFragment()).getListView(), 1);
		TextView offline = activity.getCurrentFragment().getView().findViewById(R.id.offline);
		Wait.until(() -> offline.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.load_error_offline), offline.getText().toString());
	}
}
