/*
 * Checks full-text search in Robolectric against the stub server: a query typed into the action
 * bar's search field yields a list of result categories, and a row opens that category's products.
 * search sets the text, then waits until the current fragment is the search list, the server has
 * received enough search requests and the list's container is shown. rows turns each adapter item
 * into its category name, with the result count appended only for enabled rows. The danger
 * products screen runs the same search restricted to danger categories.
 */
package cz.quatano.android.dtest.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.DangerProducts;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.activity.base.BaseSearchActivityTest;
import cz.quatano.android.dtest.api.loader.SearchCategoryLoader.SearchResult;
import cz.quatano.android.dtest.fragment.tests.ProductList;
import cz.quatano.android.dtest.testing.TestServer;
import cz.quatano.android.dtest.testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class SearchCategoryListTest {

	/** Types the query into the action bar's search field and waits for the search results of that query. */
	private static ListView search(BaseSearchActivity activity, String query, int searches) {
		((EditText) activity.findViewById(R.id.abs__search_src_text)).setText(query);
		// Splitting on searchString gives one more piece than it has occurrences, so length >
		// searches holds once at least searches requests arrived; with searches 2, two requests
		// give three pieces.
		Wait.until(() -> activity.getCurrentFragment() instanceof SearchCategoryList
				&& TestServer.received("findProductsFullText").split("searchString").length > searches
				&& ((View) ((SearchCategoryList) activity.getCurrentFragment()).getListView().getParent()).isShown());
		// The list is read from the fragment shown at the moment the wait ended.
		return ((SearchCategoryList) activity.getCurrentFragment()).getListView();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			SearchResult result = (SearchResult) adapter.getItem(i);
			// An enabled row with 3 results reads as the name, a space and 3; a disabled row reads
			// as its name alone.
			rows.add(result.getCategoryName() + (adapter.isEnabled(i) ? " " + result.getCount() : ""));
		}
		return rows;
	}

	@Test
	public void typedWordListsCategoriesWithCountsAndARowOpensItsProducts() {
		// The helper from the base search activity test returns a screen whose search field is
		// already open.
		BaseSearchActivity activity = BaseSearchActivityTest.openSearchFromDashboard();
		ListView list = search(activity, "cokolad", 1);

		// The rows without a count are disabled ones.
		assertEquals("[Potraviny, Čokolády 3, Dangerous products, Hračky 1]", rows(list).toString());
		assertEquals("cokolad", ((EditText) activity.findViewById(R.id.abs__search_src_text)).getText().toString());
		// one search: rebuilding the menu on the new screen leaves the query alone
		assertEquals("[{\"searchString\":\"cokolad\",\"dangerProductsOnly\":false,\"region\":\"cz\",\"locale\":\"en\","
				+ "\"platform\":\"android\"}]", TestServer.received("findProductsFullText"));
		// Position 1 with id 1 is the row with 3 results, which opens the product list of category
		// 103.
		list.performItemClick(null, 1, 1);
		// Idling runs the fragment change the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentFragment() instanceof ProductList);
		assertEquals(103, activity.getCurrentFragment().getArguments().getInt("id"));
	}

	@Test
	public void dangerSearchListsOnlyDangerCategoriesAndAnEmptyResultNothing() {
		// This test builds its own activity rather than going through the dashboard, so it starts
		// the server itself.
		TestServer.start();
		DangerProducts activity = Robolectric.buildActivity(DangerProducts.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.search_button).performClick();
		ListView list = search(activity, "cokolad", 1);

		// Only the danger section and its one category appear, and the request asks for danger
		// products only.
		assertEquals("[Dangerous products, Hračky 1]", rows(list).toString());
		assertTrue(TestServer.received("findProductsFullText").contains("\"dangerProductsOnly\":true"));
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The danger screen opens its own ProductList class, not the tests one.
		assertTrue(activity.getCurrentFragment() instanceof cz.quatano.android.dtest.fragment.dangerproducts.ProductList);
		assertEquals(1, activity.getCurrentFragment().getArguments().getInt("id"));

		// Back returns to the danger screen; the second search must wait for two requests in
		// total.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.search_button).performClick();
		list = search(activity, "xyz", 2);
		assertEquals(0, list.getAdapter().getCount());
		// A query with no matches shows no rows and the empty view's text.
		assertEquals("No products found.", ((TextView) list.getEmptyView()).getText().toString());
		assertTrue(list.getEmptyView().isShown());
	}
}
