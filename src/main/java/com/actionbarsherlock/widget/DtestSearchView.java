package com.actionbarsherlock.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;

/**
 * The search field of the action bar. Skeleton: the search issue fills it.
 */
public class DtestSearchView extends SearchView {

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}

	public interface OnCloseListener {
		boolean onClose();
	}

	public DtestSearchView(Context context) {
		super(context);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
	}

	public void setOnCloseListener(OnCloseListener listener) {
	}
}
