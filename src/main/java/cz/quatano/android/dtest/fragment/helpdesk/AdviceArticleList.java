/*
 * Lists the advice articles of one category and opens the detail fragment for the tapped row.
 * onActivityCreated starts an AdviceArticleLoader and fills the list at once from the database.
 * Each successful load fills it again through loadData, which sorts the rows by their natural
 * ordering. The category comes from setCategory, or is read back by id from the arguments. Unlike
 * the other lists, an empty result never checks the network: the list stays hidden until a load
 * fails, and then the connection error is shown.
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
import cz.quatano.android.dtest.api.entity.AdviceArticle;
import cz.quatano.android.dtest.api.entity.AdviceCategory;
import cz.quatano.android.dtest.api.loader.AdviceArticleLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseListFragment;
import cz.quatano.android.dtest.tools.CallDialog;
import cz.quatano.android.lib.ArrayAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdviceArticleList extends BaseListFragment implements LoaderManager.LoaderCallbacks<Boolean> {
	public static final String		TAG	= "AdviceArticleList";
	private MyAdapter				adapter;
	private List<AdviceArticle>		adviceArticles;
	private AdviceCategory						category;

	/**
	 * Stores the id in the arguments as well, so getCategory can query the category again later.
	 * Returns this for chaining.
	 */
	public AdviceArticleList setCategory(AdviceCategory category) {
		this.category = category;
		getArguments().putInt("id", category.getId());
		return this;
	}

	/**
	 * Queries only while the field is null. A SQLException is only logged and null is returned,
	 * which onActivityCreated checks.
	 */
	private AdviceCategory getCategory() {
		if (category == null) {
			try {
				category = getHelper().getAdviceCategoryDao().queryForId(getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created once. The adapter wraps this list, so loadData refills it in place.
		this.adviceArticles = new ArrayList<AdviceArticle>();

		setHasOptionsMenu(true);
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a category no loader is started and no adapter is set.
		if (getCategory() == null) {
			return;
		}
		setTitle(getCategory().getName());

		// The loader id must match the one checked in onLoadFinished.
		getLoaderManager().initLoader(Loaders.ADVICE_ARTICLES, null, this).forceLoad();

		// Built for each new activity, so the retained fragment keeps no destroyed one.
		this.adapter = new MyAdapter(getActivity(), R.layout.list_simple_item, this.adviceArticles);
		this.setListAdapter(adapter);
		this.setListShown(false);
		loadData();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes adviceArticles, which is already sorted in the order the adapter
		// shows, so the tapped row and the opened article match.
		AdviceArticleDetailFragment fragment = new AdviceArticleDetailFragment().setAdviceArticle(adviceArticles
				.get(position));
		getBaseActivity().replaceFragment(fragment);
	}

	/**
	 * Reads the stored articles of the current category, replaces the list contents, sorts them
	 * and redraws.
	 */
	private void loadData() {
		try {
			List<AdviceArticle> list = AdviceArticle.getAdviceArticles(getHelper(), getCategory().getId());
			this.adviceArticles.clear();
			this.adviceArticles.addAll(list);
			// While there are no rows the list stays hidden behind the progress indicator until the
			// loader ends.
			if (this.adviceArticles.size() > 0) {
				setListShown(true);
			}
		} catch (SQLException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Sorts in place after each refill, using the Comparable ordering of AdviceArticle, so the
		// rows and click positions stay in the same order.
		Collections.sort(adviceArticles);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new AdviceArticleLoader(getCategory().getId(), getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// A failed load leaves stored rows alone. The error is shown only when the list is empty,
		// whether or not the device is online.
		if ((loader.getId() == Loaders.ADVICE_ARTICLES) && (data)) {
			loadData();
		} else if (adviceArticles.isEmpty()) {
			showConnectionError();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		// The call item appears only when the region from Properties equals "cz".
		if (Properties.getRegion(getActivity()).equals("cz")) {
			MenuItem callItem = menu.add(R.string.action_call);
			callItem.setIcon(R.drawable.ic_action_call);
			callItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			callItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					new CallDialog("+420 555 010 010").show(getActivity(), "call");
					return false;
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	private class MyAdapter extends ArrayAdapter<AdviceArticle> {
		private LayoutInflater	mInflater;
		private int				textViewResourceId;

		public MyAdapter(Context context, int textViewResourceId, List<AdviceArticle> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AdviceArticle item = getItem(position);
			ViewHolder holder;

			if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(textViewResourceId, null);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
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
