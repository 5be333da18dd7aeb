/*
 * Lists every stored advice category in sorted order and opens an AdviceArticleList for the tapped
 * one. The loader is only initialised in onActivityCreated. onResume restarts and forces it
 * whenever the list is empty, and onLoadFinished destroys it again, so a new download runs on each
 * resume until categories are stored. loadData fills the same list the adapter wraps, both at
 * start and after each successful load.
 */
package cz.quatano.android.dtest.fragment.helpdesk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.AdviceCategory;
import cz.quatano.android.dtest.api.loader.AdviceCategoryLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseListFragment;
import cz.quatano.android.dtest.tools.CallDialog;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdviceCategoryList extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Boolean> {
	public static final String TAG = "AdviceCategoryList";
	private List<AdviceCategory> adviceCategories;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		adviceCategories = new ArrayList<AdviceCategory>();

		// The title is fixed here, since this list does not depend on a category.
		setTitle(R.string.title_activity_helpdesk);

		setHasOptionsMenu(true);
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// No forceLoad here. The download is started by onResume, which runs after this method,
		// when nothing is stored.
		getLoaderManager().initLoader(Loaders.ADVICE_CATEGORIES, null, this);

		// Built for each new activity, so the retained fragment keeps no destroyed one.
		adapter = new MyAdapter(getActivity(), R.layout.list_simple_item,
				this.adviceCategories);
		this.setListAdapter(adapter);
		this.setListShown(false);
		loadData();
	}

	@Override
	public void onResume() {
		// Example: with 0 stored categories each resume restarts and forces the loader; with 5
		// stored it starts nothing.
		if (adviceCategories.size() == 0) {
			getLoaderManager().restartLoader(Loaders.ADVICE_CATEGORIES, null, this).forceLoad();
		}
		super.onResume();
	}

	/**
	 * Returns the number of categories currently held, which is the number of rows the adapter
	 * shows.
	 */
	protected int getListSize() {
		return adviceCategories.size();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "" + position);
		Log.d(TAG, "" + adviceCategories.get(position).getName());
		// The tapped position indexes adviceCategories, which holds the sorted list the adapter
		// displays.
		AdviceArticleList fragment = new AdviceArticleList()
		.setCategory(adviceCategories.get(position));
		getBaseActivity().replaceFragment(fragment);
	}

	/**
	 * Reads every stored category. The list becomes visible when rows exist or the device is
	 * offline, and offline with none it shows the offline text. Online with none it stays hidden
	 * for the loader.
	 */
	private void loadData() {
		try {
			List<AdviceCategory> list = getHelper().getAdviceCategoryDao()
					.queryForAll();
			adviceCategories.clear();
			adviceCategories.addAll(list);
			if ((adviceCategories.size() > 0)
					|| !Utils.isInternetAvailable(getActivity())) {
				setListShown(true);

				if (adviceCategories.size() == 0) {
					setEmptyText(getString(R.string.load_error_offline));
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		// Sorts in place by the Comparable ordering of AdviceCategory, even after a failed query,
		// so the displayed order matches click positions.
		Collections.sort(adviceCategories);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new AdviceCategoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// the loader is restarted from onResume while the list is empty
		getLoaderManager().destroyLoader(Loaders.ADVICE_CATEGORIES);
		// The loader object still carries its id after destroyLoader, so this check still matches.
		if ((loader.getId() == Loaders.ADVICE_CATEGORIES) && (data)) {
			loadData();
		} else if (adviceCategories.isEmpty() && Utils.isInternetAvailable(getActivity())) {
			showConnectionError();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		// The call item is added only when the region from Properties equals "cz".
		if (Properties.getRegion(getActivity()).equals("cz")) {

			MenuItem callItem = menu.add(R.string.action_call);
			callItem.setIcon(R.drawable.ic_action_call);
			callItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			callItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					new CallDialog("+420 555 010 010").show(getActivity(),
							"call");
					return false;
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	private class MyAdapter extends
			ArrayAdapter<AdviceCategory> {
		private LayoutInflater mInflater;
		private int textViewResourceId;

		public MyAdapter(Context context, int textViewResourceId,
				List<AdviceCategory> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AdviceCategory item = getItem(position);
			ViewHolder holder;

			if ((convertView != null)
					&& (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(textViewResourceId, null);
				holder.text = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}

			holder.text.setText(item.getName());
			return convertView;
		}

		private class ViewHolder {
			TextView text;
		}
	}
}
