/*
 * Combines the support SearchView query, close and suggestion listeners with action-expand,
 * focus-change and click listeners, and adds one search-click callback.
 */
package cz.quatano.android.dtest.fragment.base;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

public interface ISearchListener extends SearchView.OnQueryTextListener,
		MenuItem.OnActionExpandListener, SearchView.OnCloseListener,
		View.OnFocusChangeListener, SearchView.OnSuggestionListener, View.OnClickListener {
	public void onSearchClick();
}
