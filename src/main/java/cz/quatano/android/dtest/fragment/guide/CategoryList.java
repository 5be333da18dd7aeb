/*
 * Shows the shopping-guide categories stored in the local database as an image list and opens an
 * InstructionList for the tapped category. loadData reads every category, sorts it and refreshes
 * the adapter. A CategoryLoader refreshes the stored data, and on success the cached images are
 * cleared and loadData runs again. The categories list is shared by the adapter and by the click
 * handler, so it is cleared and refilled in place rather than replaced. onResume restarts the
 * loader whenever the list is still empty.
 */
package cz.quatano.android.dtest.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.loader.CategoryLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseListFragment;
import cz.quatano.android.dtest.fragment.tests.CategoryList.CategoryImageLoader;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryList extends BaseListFragment implements
		 LoaderManager.LoaderCallbacks<Boolean> {

	public static final String TAG = "CategoryList";

	private List<Category> categories;
	private ImageListAdapter<Category> adapter;

	private CategoryImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		categories = new ArrayList<Category>();

		setTitle(R.string.title_activity_shopping_guide);
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
	}

	protected ArrayAdapter<?> getAdapter() {
		categories = new ArrayList<Category>();

		return new ImageListAdapter<Category>(getActivity(), imageLoader,
				R.layout.list_category, categories);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader id is shared by initLoader, restartLoader, destroyLoader and the id check in
		// onLoadFinished. These must all match.
		getLoaderManager().initLoader(Loaders.CATEGORIES, null, this);
		// Built for each new activity, so the retained fragment keeps no destroyed one.
		imageLoader = new CategoryImageLoader(getActivity());
		adapter = new ImageListAdapter<Category>(getActivity(), imageLoader,
				R.layout.list_category, categories);
		setListAdapter(adapter);
		setListShown(false);

		loadData();
	}

	@Override
	public void onResume() {
		// Destroying before restarting with forceLoad makes a fresh load run even if a loader with
		// this id is still registered.
		if (categories.size() == 0) { // first open
			getLoaderManager().destroyLoader(Loaders.CATEGORIES);
			getLoaderManager()
					.restartLoader(Loaders.CATEGORIES, null, this)
					.forceLoad();
		}
		super.onResume();
	}

	protected int getListSize() {
		return categories.size();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "" + position);
		Log.d(TAG, "" + categories.get(position).getName());

		InstructionList list = new InstructionList().setCategory(categories
				.get(position));
		getBaseActivity().replaceFragment(list);
	}

	/**
	 * Reads from the database only. If the query throws, the earlier contents of categories are
	 * kept and are still sorted and redrawn.
	 */
	private void loadData() {
		try {
			List<Category> data = getHelper().getCategoryDao().queryForAll();

			// fill categories list
			categories.clear();
			categories.addAll(data);

			// With no rows while online, the list stays hidden behind its progress indicator
			// because the loader may still bring data. Offline, the list is shown and, if it is
			// empty, the offline message appears.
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
		// Sorting uses Category's own natural ordering.
		Collections.sort(categories);

		adapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new CategoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// Dropping the loader on each result keeps it from delivering again. onResume creates a
		// new one when the list is still empty.
		getLoaderManager().destroyLoader(Loaders.CATEGORIES);

		// A true result means fresh data was stored, so old cached images are removed before the
		// list is re-read.
		if (loader.getId() == Loaders.CATEGORIES && data) {
			imageLoader.deleteAll();
			loadData();
		} else if (categories.isEmpty() && Utils.isInternetAvailable(getActivity())) {
			showConnectionError();
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
}
