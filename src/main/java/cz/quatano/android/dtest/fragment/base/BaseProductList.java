/*
 * Abstract list fragment that shows entities of type T for one subcategory. loadMore starts two
 * loaders, a download loader and a database loader, and both fill one shared list. onLoadFinished
 * merges each result into productList and sets loadStatus. notifyDataSetChanged uses both to
 * decide when to reveal the list and which empty text to show. Subclasses supply the adapter, the
 * loaders for both ids and the item clicks. The subcategory id is kept in the arguments under
 * "id", so the setters need an arguments Bundle, which BaseSearchListFragment's constructor
 * creates.
 */
package cz.quatano.android.dtest.fragment.base;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.adapter.LoadMoreAdapterUtils;
import cz.quatano.android.dtest.api.entity.BaseEntity;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.tools.ThreadSafeArrayList;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;
import java.util.List;

/**
 * This abstract class is parent class for all products list
 * 
 * @param <T>
 *            the entity of product
 */
public abstract class BaseProductList<T extends BaseEntity> extends
		BaseSearchListFragment implements LoaderManager.LoaderCallbacks<List<T>> {
	protected static final String EXTRA_REPLACE_FRAGMENT = "replaceFragment";

	public static final String TAG = "ProductList";
	protected static final int LIMIT = 15;
	public static String query;
	/**
	 * Both loaders write here; its size is compared with dbOffset and is logged as the offset in
	 * loadMore.
	 */
	protected ThreadSafeArrayList<T> productList = new ThreadSafeArrayList<T>();

	/**
	 * Sort order; setOrder restarts paging when it changes, and it also gates the database loader,
	 * which runs only when offline or when this equals getDefaultOrder.
	 */
	protected int order;

	/**
	 * Set only to 0 in this class, so database rows are appended only while the list is empty.
	 */
	protected int dbOffset;
	/**
	 * Index passed to removeAndAddNew for the next downloaded page and advanced by each page's
	 * size, e.g. 0, then 15, then 30.
	 */
	protected int downloadOffset;
	protected int loadStatus;

	/**
	 * Set once the database loader returns nothing; after that loadMore stops restarting it, and a
	 * null download result counts as an error.
	 */
	protected boolean dbPause;

	protected SubCategory subCategory;
	private ArrayAdapter<T> adapter;

	public void setSubCategory(SubCategory s) {
		this.subCategory = s;
		setSubCategoryId(s.getId());
	}

	public void setSubCategoryId(int id) {
		getArguments().putInt("id", id);
	}

	public void setReplaceFragment(boolean replace) {
		getArguments().putBoolean(EXTRA_REPLACE_FRAGMENT, replace);
	}

	protected boolean getReplaceFragment() {
		return getArguments().getBoolean(EXTRA_REPLACE_FRAGMENT, false);
	}

	/**
	 * Lazily queries the subcategory by the id argument, which is 0 if none was set; on
	 * SQLException it logs and returns null, which makes onActivityCreated skip all setup.
	 */
	protected SubCategory getSubCategory() {
		if (this.subCategory == null)
			try {
				this.subCategory = getHelper().getSubCategoryDao().queryForId(
						getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		return subCategory;
	}

	/**
	 * Drops the cached subcategory so it is queried again, and returns all paging state to its
	 * start; the adapter is notified only while the fragment is added, since it is created in
	 * onActivityCreated.
	 */
	protected void resetList() {
		setListShown(false);
		this.subCategory = null;

		this.dbOffset = 0;
		this.dbPause = false;
		this.downloadOffset = 0;
		this.loadStatus = LoadMoreAdapterUtils.STATUS_OK;

		productList.clear();
		if (isAdded()) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void setOrder(int order) {
		this.order = order;
		resetList();
		loadMore();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = getDefaultOrder();
		// Retained across configuration changes, so the list, offsets and adapter survive and
		// onActivityCreated reuses them instead of reloading.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getSubCategory() == null)
			return;
		if (adapter == null)
			adapter = getAdapter();
		setTitle(getSubCategory().getName());
		LoaderManager.enableDebugLogging(false);
		// PRODUCT_LIST downloads products, PRODUCT_LIST_DB reads them from the database
		getLoaderManager().initLoader(Loaders.PRODUCT_LIST, null, this);
		getLoaderManager().initLoader(Loaders.PRODUCT_LIST_DB, null, this);
		setListAdapter(adapter);

		setListShown(false);
		notifyDataSetChanged();

		// Only an empty list triggers a load, so a retained fragment that already has items does
		// not fetch again.
		if (productList.size() == 0)
			loadMore();
	}

	protected void notifyDataSetChanged() {
		// Proceeds only when there is something final to show: items, an error or loaded-all
		// status, or no connection. E.g. an empty list, online, with STATUS_OK returns early and
		// the list stays hidden.
		if (!((productList.size() > 0) || (loadStatus == LoadMoreAdapterUtils.STATUS_ERROR || loadStatus == LoadMoreAdapterUtils.STATUS_LOADED_ALL) || !Utils
				.isInternetAvailable(getActivity())))
			return;

		if (isAdded())
			adapter.notifyDataSetChanged();

		if (!isListShown()) {
			Log.d(TAG, "ListView snowing");
			getListView().setSelection(0);
		}
		setListShown(true);
		if (productList.size() == 0) {
			if (!Utils.isInternetAvailable(getActivity()))
				setEmptyText(getString(R.string.load_error_offline));
			else
				setEmptyText(getString(R.string.empty_product_list_text));

		}
	}

	protected boolean isListShown() {
		return getListView().isShown();
	}

	@Override
	public void onLoadFinished(Loader<List<T>> loader, List<T> result) {
		// A null download leaves the status alone unless the database was empty too; an empty page
		// means everything is loaded; any other page is placed at downloadOffset.
		if (loader.getId() == Loaders.PRODUCT_LIST) {
			getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST);
			if (result == null) {
				Log.i(TAG, dbPause + "(result == null");
				if (dbPause) {
					loadStatus = LoadMoreAdapterUtils.STATUS_ERROR;
				}
			} else if (result.size() == 0)
				loadStatus = LoadMoreAdapterUtils.STATUS_LOADED_ALL;
			else {
				loadStatus = LoadMoreAdapterUtils.STATUS_OK;
				productList.removeAndAddNew(downloadOffset, result);
				downloadOffset += result.size();
			}
			notifyDataSetChanged();
		}
		if (loader.getId() == Loaders.PRODUCT_LIST_DB && result != null) {
			// vylovali jsme data z databaze, destroynem loader
			getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST_DB);

			if (result.size() == 0) {
				dbPause = true;
				if (!Utils.isInternetAvailable(getActivity())) {
					loadStatus = LoadMoreAdapterUtils.STATUS_OFFLINE;
					if (isAdded())
						adapter.notifyDataSetChanged();
				}
			} else {
				if (dbOffset == productList.size()) {
					productList.addAll(result);
					notifyDataSetChanged();
				}

			}
		}
		Log.d(TAG, "-----------LoadFinished id " + loader.getId());
		if (result != null) {
			Log.v(TAG, " size " + result.size());
			dumpProductList(result, loader.getId() == Loaders.PRODUCT_LIST);
		}
	}

	protected void dumpProductList(List<T> result, boolean downloaded) {
		for (T product : result) {
			if (downloaded) {
				Log.w(TAG, product.toString());
			} else {
				Log.i(TAG, product.toString());
			}
		}
	}

	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST_DB);
		getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST);
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<List<T>> loader) {
		Log.w(TAG, "Restarting loader " + loader.getId());
	}

	protected void loadMore() {
		if (loadStatus == LoadMoreAdapterUtils.STATUS_LOADED_ALL) {
			return;
		}
		Log.i(TAG, "loading more... " + "\n Offset:" + productList.size());

		restartDownloadLoader();
		if (!dbPause)
			restartDbLoader();
	}

	protected void restartDownloadLoader() {
		if (!Utils.isInternetAvailable(getActivity())) {
			if (dbPause) {
				loadStatus = LoadMoreAdapterUtils.STATUS_OFFLINE;
				if (isAdded())
					adapter.notifyDataSetChanged();
			}
		} else {
			// Destroying before restarting drops the previous loader and its result, and forceLoad
			// starts the new load at once.
			getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST);
			Loader<List<T>> loader = getLoaderManager().restartLoader(
					Loaders.PRODUCT_LIST, null, this);
			if (loader != null)
				loader.forceLoad();
		}
	}

	protected void restartDbLoader() {
		// pokud je pripojeni k internetu a neni nastavene defaultni
		// serazeni, neloadujem data z databaze
		if (!Utils.isInternetAvailable(getActivity())
				|| order == getDefaultOrder()) {
			getLoaderManager().destroyLoader(Loaders.PRODUCT_LIST_DB);
			Loader<List<T>> loader = getLoaderManager().restartLoader(
					Loaders.PRODUCT_LIST_DB, null, this);
			if (loader != null)
				loader.forceLoad();
		}
	}

	protected abstract ArrayAdapter<T> getAdapter();

	protected int getDefaultOrder() {
		return Product.ORDER_DATE;
	}

	protected String getProductQuery() {
		return "";
	}

	@Override
	public abstract void onListItemClick(ListView l, View v, int position,
			long id);

	@Override
	public abstract Loader<List<T>> onCreateLoader(int id, Bundle args);
}
