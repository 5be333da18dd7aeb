package cz.quatano.android.dtest.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.SearchCategoryLoader;
import cz.quatano.android.dtest.api.loader.SearchCategoryLoader.SearchResult;
import cz.quatano.android.dtest.fragment.base.BaseProductList;
import cz.quatano.android.dtest.fragment.base.BaseSearchListFragment;
import cz.quatano.android.lib.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-text search over tested and dangerous products, listed by category: a header row per test
 * category (and one for the dangerous products) and a row with the count of matching products per
 * subcategory or danger category. A row opens that product list.
 */
public class SearchCategoryList extends BaseSearchListFragment implements BaseSearchActivity.Searchable,
		LoaderManager.LoaderCallbacks<List<SearchResult>> {

	private static final String ARG_DANGEROUS_ONLY = "dangerousOnly";

	private List<SearchResult> results;
	private ResultAdapter adapter;

	public SearchCategoryList setDangerousProductOnly(boolean dangerousOnly) {
		getArguments().putBoolean(ARG_DANGEROUS_ONLY, dangerousOnly);
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		results = new ArrayList<>();
		setTitle(R.string.search_results);
		// A retained instance keeps the results when the activity is recreated or the fragment
		// comes back from a product list.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built for each new activity, so the retained fragment keeps no destroyed one.
		adapter = new ResultAdapter(getActivity(), results);
		setListAdapter(adapter);
		setEmptyText(getString(R.string.empty_product_list_text));
		if (hasQueryChanged()) {
			search(getQuery());
		}
	}

	@Override
	protected boolean onQueryTextChange(String query, boolean queryChanged) {
		if (queryChanged) {
			search(query);
		}
		return true;
	}

	/**
	 * Runs the search for a non-empty query; an empty one (the search closed) leaves the list as it
	 * is.
	 */
	private void search(String query) {
		if (TextUtils.isEmpty(query)) {
			return;
		}
		setListShown(false);
		Bundle args = new Bundle();
		args.putString(BaseSearchActivity.QUERY, query);
		getLoaderManager().restartLoader(Loaders.SEARCH_CATEGORIES, args, this).forceLoad();
	}

	@Override
	public Loader<List<SearchResult>> onCreateLoader(int id, Bundle args) {
		return new SearchCategoryLoader(getActivity(), new SearchCategoryLoader.Request(
				args.getString(BaseSearchActivity.QUERY), getArguments().getBoolean(ARG_DANGEROUS_ONLY)));
	}

	@Override
	public void onLoadFinished(Loader<List<SearchResult>> loader, List<SearchResult> data) {
		results.clear();
		if (data == null) {
			setEmptyText(getString(R.string.connection_error));
		} else {
			results.addAll(data);
			setEmptyText(getString(R.string.empty_product_list_text));
		}
		adapter.notifyDataSetChanged();
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<SearchResult>> loader) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SearchResult result = results.get(position);
		getSearchActivity().collapseSearch();
		BaseProductList<?> list = result.isDangerous()
				? new cz.quatano.android.dtest.fragment.dangerproducts.ProductList()
				: new cz.quatano.android.dtest.fragment.tests.ProductList();
		list.setSubCategoryId(result.getCategoryId());
		getBaseActivity().replaceFragment(list);
	}

	/**
	 * Header rows (category id Integer.MIN_VALUE) use list_title and cannot be clicked; the other
	 * rows show the name and the count of matching products.
	 */
	private static class ResultAdapter extends ArrayAdapter<SearchResult> {

		private final LayoutInflater inflater;

		ResultAdapter(Context context, List<SearchResult> objects) {
			super(context, R.layout.list_search_category, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isEnabled(position) ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).getCategoryId() != Integer.MIN_VALUE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult result = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(isEnabled(position) ? R.layout.list_search_category : R.layout.list_title,
						parent, false);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(result.getCategoryName());
			if (isEnabled(position)) {
				((TextView) convertView.findViewById(android.R.id.text2)).setText(String.valueOf(result.getCount()));
			}
			return convertView;
		}
	}
}
