/*
 * Drives the shopping guide screens in Robolectric against the stub server, which is started
 * before each test. The screens are the category list, the instruction list of a tapped category
 * and the detail of a tapped instruction, covering sorting, sharing, the product link, recreation
 * and offline behaviour. The public static helpers carry the shared steps: current idles the main
 * looper before reading the shown fragment, rows waits for a list to reach a row count and reads
 * one view per row, and clickMenu finds and runs an options item by title. Tests that stop the
 * server restart it in a finally block.
 */
package cz.quatano.android.dtest.fragment.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.ShoppingGuide;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.tests.SubCategoryList;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

/**
 * The shopping guide against the stub server: categories, a category's instructions, an instruction's detail.
 * The static helpers serve the helpdesk test too.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingGuideTest {

	/**
	 * The screen under test; a test may build several in turn, each replacing the last.
	 */
	private ShoppingGuide activity;

	@Before
	public void newInstall() {
		// Every test begins with the server running, and the offline test builds on that before
		// stopping it.
		TestServer.start();
	}

	@SuppressWarnings("unchecked")
	public static <T> T current(BaseFragmentActivity activity) {
		// Idling first runs fragment transactions posted by a click or menu action, so the
		// returned fragment is the one just shown rather than the previous one.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast is unchecked: the caller's variable type decides it, so a wrong expectation
		// fails at the call site with a ClassCastException.
		return (T) activity.getCurrentFragment();
	}

	/** The texts of view {@code id} in every row of the list, once it has {@code count} rows. */
	public static List<String> rows(ListFragment fragment, int count, int id) {
		ListView list = fragment.getListView();
		// Rows come from a loader, so the row count is polled; no row is read before the adapter
		// holds exactly count rows.
		Wait.until(() -> list.getAdapter().getCount() == count);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Each row is built by the adapter with no view to recycle, so the text comes from the
			// adapter's binding, not from what happens to be laid out; view id must be a TextView
			// in every row.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Recreates the screen, as a rotation does, and checks that its list's rows belong to the new activity. */
	public static void recreateAndCheckRows(ActivityController<? extends BaseFragmentActivity> controller) {
		// recreate destroys and rebuilds the activity, as a rotation does, and controller.get()
		// then returns the new instance.
		controller.recreate();
		ListView list = ((ListFragment) current(controller.get())).getListView();
		// Child views exist only after a layout pass, so this waits for at least one laid-out row.
		Wait.until(() -> list.getChildCount() > 0);
		// A row whose context is still the destroyed activity would mean the adapter kept the old
		// activity after recreation.
		assertSame(controller.get(), list.getChildAt(0).getContext());
	}

	public static void click(ListFragment fragment, int position) {
		// The shadow click goes through the list's item-click listener, as a tap would; callers
		// read the resulting fragment through current.
		shadowOf(fragment.getListView()).performItemClick(position);
	}

	/** The options menu item (also inside a submenu) with the given title, or null. */
	public static MenuItem menuItem(Activity activity, int title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			Menu sub = menu.getItem(i).getSubMenu();
			// Within each top-level item its submenu is searched first, so a submenu entry wins
			// over its parent when both carry the title.
			for (int j = 0; sub != null && j < sub.size(); j++) {
				// contentEquals compares against the title as a CharSequence, so a styled title
				// still matches its plain string.
				if (activity.getString(title).contentEquals(sub.getItem(j).getTitle())) {
					return sub.getItem(j);
				}
			}
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	public static void clickMenu(Activity activity, int title) {
		MenuItem item = menuItem(activity, title);
		// Fails with a clear assertion when no item has the title, before performItemAction gets a
		// null.
		assertNotNull(item);
		((MenuBuilder) shadowOf(activity).getOptionsMenu()).performItemAction(item, 0);
		// A menu action may post a fragment change or a dialog; idling runs it before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The subject and text the share chooser got. */
	public static List<String> shared(Activity activity) {
		// getNextStartedActivity consumes the recorded intent, so a later call sees the next start
		// or null.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real ACTION_SEND intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Subject first, then text, in the order the tests compare.
		return Arrays.asList(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	public static String html(View view) {
		// Returns the data of the last loadDataWithBaseURL call on the view; a view that is not a
		// WebView fails the cast.
		return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
	}

	private static void setOffline(Context context) {
		// Clearing the active network info makes the device look offline, which the tests expect
		// to select the offline text instead of the connection error.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Online with the server stopped, a list with nothing stored ends its progress with the error. */
	private static void assertConnectionError(ListFragment fragment) {
		// The empty view is checked for both existence and visibility, since it is shown only once
		// loading has failed.
		Wait.until(() -> fragment.getListView().getEmptyView() != null && fragment.getListView().getEmptyView().isShown());
		assertEquals(fragment.getString(R.string.connection_error), ((TextView) fragment.getListView().getEmptyView()).getText().toString());
		// Waiting for the loaders to finish keeps a late load from reaching the next screen or
		// test.
		Wait.until(() -> !fragment.getLoaderManager().hasRunningLoaders());
	}

	@Test
	public void categoriesLeadToSortedInstructionsAndTheirDetailWithLinkAndShare() {
		activity = Robolectric.buildActivity(ShoppingGuide.class).setup().get();
		CategoryList categories = current(activity);
		// Categories arrive in the server's order; position 2 below is the last one.
		assertEquals(Arrays.asList("Elektronika", "Kosmetika", "Potraviny"), rows(categories, 3, android.R.id.text1));
		click(categories, 2);

		InstructionList instructions = current(activity);
		assertEquals("Potraviny", activity.getTitle());
		assertEquals(Arrays.asList("Jak vybrat kávu", "Jak vybrat jogurt"), rows(instructions, 2, R.id.name));
		assertEquals(Arrays.asList("09.11.2023", "03.11.2023"), rows(instructions, 2, R.id.dateOfIssue));
		// The third row's request carries server id 1, so list position and server id differ.
		assertTrue(TestServer.received("getInstruction").contains("\"categoryId\":1"));
		// Sorting A to Z reverses the server's order, which put the later date first.
		clickMenu(activity, R.string.sort_az);
		assertEquals(Arrays.asList("Jak vybrat jogurt", "Jak vybrat kávu"), rows(instructions, 2, R.id.name));
		// After sorting, position 0 is the yogurt instruction the detail asserts check.
		click(instructions, 0);

		InstructionDetailFragment detail = current(activity);
		View view = detail.getView();
		assertEquals("Jak vybrat jogurt", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("03.11.2023", ((TextView) view.findViewById(R.id.dateOfIssue)).getText().toString());
		assertTrue(html(view.findViewById(R.id.perex)).contains("Na co se dívat na obalu."));
		assertTrue(html(view.findViewById(R.id.body)).contains("Čtěte složení: mléko a kultury."));
		// The category link carries the category's name.
		assertEquals("Potraviny", ((TextView) view.findViewById(R.id.linkCategory)).getText().toString());
		clickMenu(activity, R.string.action_share);
		assertEquals(Arrays.asList("Jak vybrat jogurt", "https://www.testing-portal.example/pruvodce/1"), shared(activity));

		// The product link leaves the guide for the tested products list of category id 1, keeping
		// the category as title.
		view.findViewById(R.id.productLink).performClick();
		SubCategoryList tested = current(activity);
		assertEquals(1, tested.getArguments().getInt("id"));
		assertEquals("Potraviny", activity.getTitle());
	}

	@Test
	public void aRecreatedScreenBuildsItsListRowsForTheNewActivity() {
		// The controller is kept so the same screen can be recreated in place.
		ActivityController<ShoppingGuide> controller = Robolectric.buildActivity(ShoppingGuide.class).setup();
		// rows is called only to wait until the categories are loaded before the recreation.
		rows(current(controller.get()), 3, android.R.id.text1);
		recreateAndCheckRows(controller);
		click(current(controller.get()), 2);
		// The instruction list is loaded before it too is recreated.
		rows(current(controller.get()), 2, R.id.name);
		recreateAndCheckRows(controller);
	}

	/** The product detail's "shopping guide" item opens an instruction by id that may not be stored yet. */
	@Test
	public void anInstructionNotStoredYetIsDownloadedWithItsCategory() {
		activity = Robolectric.buildActivity(ShoppingGuide.class).setup().get();
		// The detail is opened directly, not through the lists that would have stored the
		// instruction, so it has to download it.
		activity.replaceFragment(new InstructionDetailFragment().setInstruction(3, 2));
		InstructionDetailFragment detail = current(activity);
		TextView title = (TextView) detail.getView().findViewById(R.id.title);
		// The title appears only after that download, so it is polled.
		Wait.until(() -> title.getText().toString().equals("Jak vybrat televizor"));
		// The progress bar hides once the data is shown.
		assertEquals(View.GONE, detail.getView().findViewById(R.id.progressBar).getVisibility());
		assertTrue(html(detail.getView().findViewById(R.id.body)).contains("Úhlopříčka podle vzdálenosti od gauče."));

		// An id the category's instructions do not hold: one load, then no progress, and share does nothing.
		activity.replaceFragment(new InstructionDetailFragment().setInstruction(99, 2));
		InstructionDetailFragment missing = current(activity);
		Wait.until(() -> missing.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// The number of getInstruction requests so far is the baseline that the share click must
		// not raise.
		int requests = JsonParser.parseString(TestServer.received("getInstruction")).getAsJsonArray().size();
		clickMenu(activity, R.string.action_share);
		// With no instruction loaded, share starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A pass of the wait gives work posted by the share click a chance to run before the count
		// is read again.
		Wait.until(() -> true);
		assertEquals(requests, JsonParser.parseString(TestServer.received("getInstruction")).getAsJsonArray().size());
	}

	@Test
	public void withTheServerStoppedStoredListsShowAndAnEmptyOneSaysOffline() {
		// Stopped before the first screen, so nothing is stored and the category list can only
		// fail.
		TestServer.stop();
		activity = Robolectric.buildActivity(ShoppingGuide.class).setup().get();
		assertConnectionError(current(activity));
		// With the server back, this run stores the categories and the third category's
		// instructions.
		TestServer.start();
		activity = Robolectric.buildActivity(ShoppingGuide.class).setup().get();
		rows(current(activity), 3, android.R.id.text1);
		click(current(activity), 2);
		rows(current(activity), 2, R.id.name);
		// Stopped again: everything below is served from what the previous run stored.
		TestServer.stop();
		try {
			activity = Robolectric.buildActivity(ShoppingGuide.class).setup().get();
			// Stored categories and instructions show in the same order as when online.
			assertEquals(Arrays.asList("Elektronika", "Kosmetika", "Potraviny"), rows(current(activity), 3, android.R.id.text1));
			click(current(activity), 2);
			assertEquals(Arrays.asList("Jak vybrat kávu", "Jak vybrat jogurt"), rows(current(activity), 2, R.id.name));

			activity.onBackPressed();
			// Category 1 was never opened, so with nothing stored and the network up its list
			// reports the connection error.
			click(current(activity), 1);
			assertConnectionError(current(activity));
			activity.onBackPressed();
			// Offline, category 0, also never opened, shows the offline text over an empty list.
			setOffline(activity);
			click(current(activity), 0);
			InstructionList empty = current(activity);
			assertEquals(0, empty.getListAdapter().getCount());
			assertEquals(activity.getString(R.string.load_error_offline), ((TextView) empty.getListView().getEmptyView()).getText().toString());
		} finally {
			// Restarted even when an assertion fails, so later tests find the server up.
			TestServer.start();
		}
	}
}
