/*
 * Checks the emulgator list a fresh install builds from its bundled asset. The rows are in the
 * device language, chosen through "cs" and "sk" qualifiers, and their code boxes are coloured by
 * background. The list must rebuild its rows for a recreated activity, and search narrows the rows
 * by code, name or alias. open builds the activity and waits for rows, and names reads the shown
 * name of every row. search types into the search field and compares the shown names with the
 * expected ones.
 */
package cz.quatano.android.dtest.fragment.emulgators;

import static cz.quatano.android.dtest.fragment.guide.ShoppingGuideTest.recreateAndCheckRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.Emulgators;
import cz.quatano.android.dtest.testing.Wait;

/**
 * The emulgator list of a new install: the records of the bundled asset in the device language, and its search.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulgatorListTest {

	private Emulgators activity;
	private ListView list;

	private void open() {
		activity = Robolectric.buildActivity(Emulgators.class).setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	/** The name column of every row, as the rows show it. */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh with a null convertView, so no recycled view affects
			// the text read.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	private void assertCodeBox(int row, int drawable) {
		View box = list.getAdapter().getView(row, null, list).findViewById(R.id.codeContainer);
		// Drawables loaded separately are distinct objects, but ones from the same resource share
		// a ConstantState, so the comparison is made on that.
		assertEquals(activity.getResources().getDrawable(drawable).getConstantState(), box.getBackground().getConstantState());
	}

	/** Types into the search field and waits until the filtered list is shown again. */
	private void search(String text, String... rows) {
		((EditText) activity.findViewById(R.id.abs__search_src_text)).setText(text);
		Wait.until(() -> ((View) list.getParent()).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList(rows), names());
	}

	@Test
	@Config(qualifiers = "cs")
	public void czechDeviceListsTheCzechRecordsInColouredBoxes() {
		open();
		assertEquals(Arrays.asList("Kurkumin", "Tartrazin", "Benzoan sodný", "Dusitan sodný", "Kyselina citronová",
				"Glutaman sodný"), names());
		assertCodeBox(0, R.drawable.emulgator_gradient_green);
		assertCodeBox(1, R.drawable.emulgator_gradient_red);
		assertCodeBox(5, R.drawable.emulgator_gradient_grey);
	}

	@Test
	public void aRecreatedListBuildsItsRowsForTheNewActivity() {
		// This test has no qualifier, so it runs with the default configuration.
		recreateAndCheckRows(Robolectric.buildActivity(Emulgators.class).setup());
	}

	@Test
	@Config(qualifiers = "sk")
	public void slovakDeviceListsTheSlovakRecords() {
		open();
		assertEquals(Arrays.asList("Kurkumín", "Tartrazín", "Benzoan sodný", "Dusitan sodný", "Kyselina citrónová",
				"Glutaman sodný"), names());
	}

	@Test
	@Config(qualifiers = "cs")
	public void searchNarrowsByCodeNameOrAliasAndShowsTheMatchedAlias() {
		open();
		// The search is opened with the appcompat search button, as a user taps it.
		activity.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
		assertTrue(activity.isSearchOpen());

		// A code search matches one row.
		search("330", "Kyselina citronová");
		// Upper case without accents still matches "sodný", so the search ignores case and
		// diacritics.
		search("SODNY", "Benzoan sodný", "Dusitan sodný", "Glutaman sodný");
		// A match through an alias shows that alias in brackets after the name.
		search("safran", "Kurkumin (indický šafrán)");
		// the alias matched before is not shown once the search no longer goes through it
		search("", "Kurkumin", "Tartrazin", "Benzoan sodný", "Dusitan sodný", "Kyselina citronová", "Glutaman sodný");
		// With no matching row, only the list's empty view is left, and it shows the empty-list
		// text.
		search("xyz");
		assertEquals(activity.getString(R.string.empty_emulgators_list_text), ((TextView) list.getEmptyView()).getText().toString());
	}
}
