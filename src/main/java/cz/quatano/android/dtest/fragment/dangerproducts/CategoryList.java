/*
 * Danger-product version of the tests category list. It shows DangerProductCategory rows read from
 * the database, uses DangerProductCategoryLoader as its loader, and on a click opens the danger
 * ProductList for that category. Search and barcode lookups are both limited to dangerous
 * products.
 */
package cz.quatano.android.dtest.fragment.dangerproducts;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.api.entity.DangerProductCategory;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.DangerProductCategoryLoader;
import cz.quatano.android.dtest.fragment.search.SearchCategoryList;
import cz.quatano.android.dtest.tools.barcode.BarcodeSearchDialog;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryList extends cz.quatano.android.dtest.fragment.tests.CategoryList implements BaseSearchActivity.Searchable {

	public static final String TAG = "CategoryList";

	private List<DangerProductCategory> categories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_dangerous_items);
	}

	@Override
	protected ArrayAdapter<?> getAdapter() {
		// The adapter is backed by this list, so loadData and getListSize must change it in place
		// rather than replace it.
		categories = new ArrayList<DangerProductCategory>();
		return new ArrayAdapter<DangerProductCategory>(getActivity(),
				R.layout.list_simple_item, categories);
	}

	@Override
	protected int getListSize() {
		return categories.size();
	}

	@Override
	protected void startBarcodeSearchDialog(String query) {
		new BarcodeSearchDialog().setQuery(query).setDangerOnly(true)
				.show(getFragmentManager(), "barcodeResult");
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new DangerProductCategoryLoader(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "" + position);
		Log.d(TAG, "" + categories.get(position).getName());

		getSearchActivity().collapseSearch();
		// A SubCategory built from the category's id and name is enough for ProductList, which
		// then needs no database lookup of its own.
		SubCategory s = new SubCategory();
		s.setId(categories.get(position).getId());
		s.setName(categories.get(position).getName());
		ProductList list = new ProductList();
		list.setSubCategory(s);
		getBaseActivity().replaceFragment(list);
	}

	@Override
	protected void loadData() {
		try {
			List<DangerProductCategory> list = getHelper()
					.getDangerCategoryDao().queryForAll();
			categories.clear();
			categories.addAll(list);
			// The list is revealed only when rows exist or the device is offline; when online with
			// no rows it stays hidden.
			if ((categories.size() > 0)
					|| !Utils.isInternetAvailable(getActivity())) {
				setListShown(true);
				if (categories.size() == 0) {
					setEmptyText(getString(R.string.load_error_offline));
				}
			}

		} catch (SQLException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// After an SQLException the earlier rows are kept, because clear runs only after a
		// successful query, and they are still sorted and redrawn.
		Collections.sort(categories);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSearchStarted() {
		// Opens a search list limited to dangerous products that requests search focus once it is
		// created.
		getBaseActivity().replaceFragment(
				new SearchCategoryList().setDangerousProductOnly(true)
						.withFirstSearchFocus(), true);
	}
}
