package com.actionbarsherlock.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;

import cz.quatano.android.dtest.R;

/**
 * The search field of the action bar, built on appcompat's SearchView. Its text field carries the id
 * R.id.abs__search_src_text, and its own listener interfaces are handed on to appcompat's.
 */
public class DtestSearchView extends SearchView {

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}

	public interface OnCloseListener {
		boolean onClose();
	}

	/**
	 * True while onActionViewExpanded runs: the text changes it makes are not reported.
	 */
	private boolean mKeepingQuery;

	public DtestSearchView(Context context) {
		super(context);
		findViewById(android.support.v7.appcompat.R.id.search_src_text).setId(R.id.abs__search_src_text);
	}

	public void setOnQueryTextListener(final OnQueryTextListener listener) {
		super.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return listener.onQueryTextSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return !mKeepingQuery && listener.onQueryTextChange(newText);
			}
		});
	}

	public void setOnCloseListener(final OnCloseListener listener) {
		super.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				return listener.onClose();
			}
		});
	}

	/**
	 * Opens the field and, unlike appcompat's SearchView, keeps the query in it: the activity fills
	 * in the query before it expands a newly built view.
	 */
	@Override
	public void onActionViewExpanded() {
		String query = getQuery().toString();
		mKeepingQuery = true;
		super.onActionViewExpanded();
		setQuery(query, false);
		mKeepingQuery = false;
	}
}
