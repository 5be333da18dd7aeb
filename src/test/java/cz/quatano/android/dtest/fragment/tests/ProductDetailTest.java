/*
 * Walks from a subcategory's product list to the product detail screens in Robolectric, after
 * Screens.login in setup. A bought subcategory opens the paid detail with three pages, the photo
 * gallery, a rank list, header scrolling and a menu for share and the shopping guide. A locked one
 * opens the unpaid detail with prices, purchase, information and login links. Each screen is built
 * from the intent the previous one recorded, because Robolectric starts no activity by itself.
 * Both detail tests end by stopping the server and opening a detail never loaded, whose offline
 * view must show the connection error.
 */
package cz.quatano.android.dtest.fragment.tests;

import static cz.quatano.android.dtest.fragment.tests.Screens.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import java.util.Arrays;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.BuyCategory;
import cz.quatano.android.dtest.activity.BuySubscription;
import cz.quatano.android.dtest.activity.GalleryActivity;
import cz.quatano.android.dtest.activity.InfoActivity;
import cz.quatano.android.dtest.activity.ProductDetailActivity;
import cz.quatano.android.dtest.activity.ProductNotPaidDetailActivity;
import cz.quatano.android.dtest.activity.TestResults;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.fragment.guide.InstructionDetailFragment;
import cz.quatano.android.dtest.fragment.settings.Login;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;
import cz.quatano.android.dtest.widget.CustomScrollView;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.login();
	}

	/** Opens the subcategory's product list (2 Káva, bought) and taps its first product: the screen it starts. */
	private static Intent tapFirstProduct(int subCategory) {
		// Screens.openSubCategory builds the product list screen of the given subcategory.
		TestResults activity = Screens.openSubCategory(subCategory);
		ListView list = list(activity);
		// Waits for at least two rows before tapping the first.
		Wait.until(() -> list.getAdapter().getCount() > 1);
		shadowOf(list).performItemClick(0);
		// Returns the intent the tap recorded; the caller picks which activity to build from it.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(View view) {
		view.performClick();
		// Idling runs what the click posted, such as a started activity or a fragment change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBoughtProductOpensThePaidDetailWithPagesRankListAndGallery() throws Exception {
		// Subcategory 2 is bought, so the tap leads to the paid detail.
		Intent intent = tapFirstProduct(2);
		assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
		ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		// The pages are added only after the detail has loaded.
		Wait.until(() -> pager.getAdapter().getCount() == 3);
		String name = ((TextView) activity.findViewById(R.id.title)).getText().toString();
		assertEquals(activity.getTitle().toString(), name);
		String[] titles = { app.getString(R.string.detail), app.getString(R.string.rating), app.getString(R.string.rank) };
		for (int i = 0; i < 3; i++) {
			// Tab titles are the page names in upper case.
			assertEquals(titles[i].toUpperCase(), pager.getAdapter().getPageTitle(i));
		}

		click(activity.findViewById(R.id.image));
		// The image tap records a gallery intent, from which the gallery is built.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		ViewPager photos = gallery.findViewById(GalleryActivity.CONTENT_VIEW_ID);
		assertEquals(2, photos.getAdapter().getCount());
		// The first photo is loaded asynchronously.
		Wait.until(() -> ((ImageView) photos.getChildAt(0)).getDrawable() != null);
		photos.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The text view next to the photo pager shows position over count, here 2/2 after moving
		// to the second photo.
		assertEquals("2/2", ((TextView) ((ViewGroup) photos.getParent()).getChildAt(1)).getText().toString());

		// Page 2 is the rank list.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rank = activity.findViewById(android.R.id.list);
		assertEquals(5, rank.getAdapter().getCount());
		// Five rows, the last one named with the all-products text.
		assertEquals(app.getString(R.string.all_productes_in_category), ((Product) rank.getAdapter().getItem(4)).getName());
		// Picks a rank row that is not the open product: row 1 when row 0 is it, otherwise row 0.
		int other = name.equals(((Product) rank.getAdapter().getItem(0)).getName()) ? 1 : 0;
		String otherName = ((Product) rank.getAdapter().getItem(other)).getName();
		// The tap replaces the fragment inside the same activity, and its title changes once that
		// product has loaded.
		shadowOf(rank).performItemClick(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentFragment() instanceof ProductDetailFragment);
		Wait.until(() -> otherName.equals(((TextView) activity.findViewById(R.id.title)).getText().toString()));
		// Back restores the first product with its three pages.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(name, ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

		// Online, a detail neither stored nor loadable: the offline view tells of the connection error.
		TestServer.stop();
		// The new intent copies the original and changes only the id.
		assertConnectionError(Robolectric.buildActivity(ProductDetailActivity.class, new Intent(intent).putExtra("id", unseen(activity, name, otherName))).setup().get());
	}

	/** The id of a stored product of the list other than the two whose details were opened. */
	private static int unseen(BaseFragmentActivity activity, String... opened) throws Exception {
		// Scans the products stored by the list screen and returns the first whose name is not
		// among those given.
		for (Product product : activity.getHelper().getProductDao().queryForAll()) {
			if (!Arrays.asList(opened).contains(product.getName())) {
				return product.getId();
			}
		}
		// Fails the test when every stored product was one of those opened.
		throw new AssertionError("no other product");
	}

	private void assertConnectionError(Activity activity) {
		TextView offline = activity.findViewById(R.id.offline);
		// The offline view appears only after the failed load.
		Wait.until(() -> offline.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.connection_error), offline.getText().toString());
	}

	@Test
	public void dragsOnThePagesStayWithThePagesAndAHalfCoveredHeaderSettles() {
		ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, tapFirstProduct(2)).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		Wait.until(() -> pager.getAdapter().getCount() == 3);
		CustomScrollView scroll = activity.findViewById(R.id.scrollview);
		// The tab strip's top: the scroll offset at which the tabs reach the top of the screen.
		int header = activity.findViewById(R.id.indicator).getTop();
		assertTrue(header > 0);
		// 20 px below the tabs' bottom lies on the pages.
		float onPages = activity.findViewById(R.id.indicator).getBottom() + 20;
		// A down and a 100 px upward move on the pages are not intercepted, so the pages keep
		// them.
		assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, onPages, 0)));
		assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, onPages - 100, 0)));
		// A down at y 20, on the header, followed by a move is intercepted.
		assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0)));
		assertTrue("the header's drags scroll the screen", scroll.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 200, 0)));

		// Scrolls just past half the header; with a header at 200 px that is 110.
		scroll.smScrollBy(0, header / 2 + 10);
		assertEquals(header / 2 + 10, scroll.getScrollY());
		// Lifting the finger past half way settles the scroll at the tabs' offset; idling lets the
		// animation run, and computeScroll applies its last step.
		scroll.onTouchUp(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll(); // the next frame after the animation's end
		assertEquals("the tabs reach the top", header, scroll.getScrollY());
	}

	@Test
	public void thePaidDetailMenuSharesOpensTheShoppingGuideAndTheTestLink() {
		ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, tapFirstProduct(2)).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		Wait.until(() -> pager.getAdapter().getCount() == 3);
		ShadowActivity shadow = shadowOf(activity);

		// The WebView is found by content: the last page whose first child is a WebView is kept.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		WebView detail = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			detail = page instanceof WebView ? (WebView) page : detail;
		}
		String url = "https://www.testing-portal.example/testy/produkt/10201";
		assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.test_link)));
		// The test link is not loaded in the page but handled by starting an activity whose data
		// is the link with a data query.
		assertTrue(shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, url));
		assertTrue(shadow.getNextStartedActivity().getDataString().startsWith(url + "?data="));

		Menu menu = shadow.getOptionsMenu();
		((MenuItemImpl) menu.getItem(0)).invoke();
		// The share intent is wrapped inside the chooser.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

		((MenuItemImpl) menu.getItem(1)).invoke();
		shadowOf(Looper.getMainLooper()).idle();
		// The guide's instruction detail replaces the fragment and fills its title once loaded.
		assertTrue(activity.getCurrentFragment() instanceof InstructionDetailFragment);
		Wait.until(() -> ((TextView) activity.findViewById(R.id.title)).length() > 0);
	}

	@Test
	public void aLockedProductOpensTheUnpaidDetailWithLoginAndPrices() throws Exception {
		// Subcategory 4 is not bought.
		TestResults results = Screens.openSubCategory(4);
		ListView list = list(results);
		Wait.until(() -> list.getAdapter().getCount() > 1);
		// A locked list hides the rating of its rows.
		assertEquals("a locked list hides the ratings", View.GONE, list.getChildAt(0).findViewById(R.id.ratingPercentage).getVisibility());
		assertEquals("and offers three orders", 3, shadowOf(results).getOptionsMenu().getItem(0).getSubMenu().size());
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(results).getNextStartedActivity();
		assertEquals(ProductNotPaidDetailActivity.class.getName(), intent.getComponent().getClassName());
		ProductNotPaidDetailActivity activity = Robolectric.buildActivity(ProductNotPaidDetailActivity.class, intent).setup().get();
		// The content shows once the detail has loaded.
		Wait.until(() -> activity.findViewById(R.id.content).isShown());
		// The user stored by the setup's login sees no login link.
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		TextView buyCategory = activity.findViewById(R.id.buyCategory);
		assertEquals("39 Kč", buyCategory.getText().toString());
		assertEquals(app.getString(R.string.from) + " 99 Kč", ((TextView) activity.findViewById(R.id.buyAll)).getText().toString());

		ShadowActivity shadow = shadowOf(activity);
		click(buyCategory);
		// Purchases start for a result, so they are read from the for-result queue; the category
		// extra carries 103.
		ShadowActivity.IntentForResult buy = shadow.getNextStartedActivityForResult();
		assertEquals(BuyCategory.class.getName(), buy.intent.getComponent().getClassName());
		assertEquals(103, buy.intent.getIntExtra("category", 0));
		click(activity.findViewById(R.id.buyAll));
		assertEquals(BuySubscription.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(activity.findViewById(R.id.whyPay));
		Intent info = shadow.getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// InfoActivity receives the layout to show as an extra.
		assertEquals(R.layout.info_why_pay, info.getIntExtra("layout", 0));
		assertEquals(app.getString(R.string.why_pay_h1), Robolectric.buildActivity(InfoActivity.class, info).setup().get().getTitle());

		// Clearing the user and rebuilding from the same intent gives the anonymous variant, with
		// purchases hidden and a login link.
		Properties.setUser(app, null);
		ProductNotPaidDetailActivity anonymous = Robolectric.buildActivity(ProductNotPaidDetailActivity.class, intent).setup().get();
		Wait.until(() -> anonymous.findViewById(R.id.content).isShown());
		assertEquals(View.GONE, anonymous.findViewById(R.id.buyWrapper).getVisibility());
		click(anonymous.findViewById(R.id.login));
		Intent login = shadowOf(anonymous).getNextStartedActivityForResult().intent;
		assertEquals(BaseFragmentActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Login.class.getName(), login.getStringExtra("fragment"));

		// Online, a detail never loaded (the list's second product) with the server stopped.
		shadowOf(list).performItemClick(1);
		// The tap is recorded before the server stops, so the screen built from it has nothing it
		// can load.
		Intent second = shadowOf(results).getNextStartedActivity();
		TestServer.stop();
		assertConnectionError(Robolectric.buildActivity(ProductNotPaidDetailActivity.class, second).setup().get());
	}
}
