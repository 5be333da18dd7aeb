/*
 * Keeps one SearchView that is built on first use, placed into the action bar's search menu item,
 * and passes its query, close, focus, suggestion, click and expand/collapse events to the current
 * fragment when that fragment implements ISearchListener. Whether search is open, and whether its
 * text field has focus, is stored as a request code in onPause and onSaveInstanceState. onCreate
 * reads that code back, or takes it from the launch extra, and onResume or onPostResume then
 * reopens the search. A back press goes first to a fragment implementing IBackPressedListener,
 * then closes an open search, and otherwise falls through to the default behavior.
 */
package cz.quatano.android.dtest.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.fragment.base.IBackPressedListener;
import cz.quatano.android.dtest.fragment.base.ISearchListener;
import cz.quatano.android.lib.utils.UiUtils;

/**
 * Handle use of {@link SearchView} in the action bar and forward its events to the current fragment.
 */
public class BaseSearchViewAc2 extends BaseFragmentActivity {

    public final static String TAG = "BaseSearchActivity";
    /**
     * Boolean intent extra; when true on a fresh start, the search opens with its text field
     * focused.
     */
    public static final String EXTRA_SEARCH_OPEN = "search";

    /** Search menu is open, edit text has focus */
    private static final int REQUEST_SEARCH_AND_FOCUS = 1;
    /** Search menu is open, edit text has NOT focus */
    private static final int REQUEST_SEARCH = 2;
    /** Global searchview */
    private SearchView mSearchView;
    /** Listener for searchview changes */
    private SearchFragmentListener searchListener;
    /** Request to open searchview containes {@link #REQUEST_SEARCH_AND_FOCUS} or {@link #REQUEST_SEARCH} */
    private int requestSearch;
    /** Search menu is open */
    private boolean isSearchOpen;

    /** Override this method if you need to add specific fragment listeners */
    protected SearchFragmentListener getSearchListener() {
        // getSearchView calls this only when it builds a new view, so an override takes effect
        // from that build on.
        return new SearchFragmentListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring the query builds the search view here, before super.onCreate runs.
        if (savedInstanceState != null && savedInstanceState.containsKey("query")) {
            getSearchView().setQuery(savedInstanceState.getString("query"), false);
        }
        // Only a fresh start reads the launch extra; a recreated activity uses its saved state
        // instead.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_SEARCH_OPEN, false)) {
                requestSearch = REQUEST_SEARCH_AND_FOCUS;
            }
        }
        if (savedInstanceState != null) {
            // A missing key yields 0, meaning search closed.
            requestSearch = savedInstanceState.getInt("search", 0);
        }
        Log.i(TAG, "-" + requestSearch);
        // requestSearch is set before super.onCreate so that it is ready for onResume and
        // onPostResume.
        super.onCreate(savedInstanceState);
    }

    /** Get global searchview initiated with hint and listener */
    public SearchView getSearchView() {
        // The view is rebuilt, together with a new listener, when onPrepareOptionsMenu has cleared
        // mSearchView because the menu had no search item.
        if (mSearchView == null) {
            // Kept in a field so that onPrepareOptionsMenu and onBackPressed use the same instance
            // that the view reports to.
            searchListener = getSearchListener();
            // The action bar's themed context makes the view match the action bar styling.
            mSearchView = new SearchView(getSupportActionBar().getThemedContext());
            mSearchView.setQueryHint(getSearchHint());
            mSearchView.setOnQueryTextListener(searchListener);
            mSearchView.setOnCloseListener(searchListener);
            mSearchView.setOnQueryTextFocusChangeListener(searchListener);
            mSearchView.setOnSuggestionListener(searchListener);
            mSearchView.setOnSearchClickListener(searchListener);
        }
        return mSearchView;
    }

    /** Return search hint for search view */
    protected String getSearchHint() {
        return getString(R.string.search_products);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the query under "query" and the request code under "search", the keys onCreate
        // reads; nothing is written if no view was ever built.
        if (mSearchView != null) {
            outState.putSerializable("query", mSearchView.getQuery().toString());
            Log.i(TAG, "" + getSearchViewEditText().hasFocus());
            outState.putInt("search", getCurrentRequestSearch());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps state to a request code: closed gives 0, open with a focused field gives
     * REQUEST_SEARCH_AND_FOCUS (1), and open without focus gives REQUEST_SEARCH (2).
     */
    private int getCurrentRequestSearch() {
        if (isSearchOpen) {
            if (getSearchViewEditText().hasFocus()) {
                return REQUEST_SEARCH_AND_FOCUS;
            } else {
                return REQUEST_SEARCH;
            }
        }
        return 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item exists only if the menu was built with addSearchToMenu or holds the same id.
        MenuItem item = menu.findItem(R.id.search);
        if (item != null) {
            // A view can have only one parent, so the reused SearchView is detached from its
            // previous action view container before it is attached again.
            if (getSearchView().getParent() != null) {
                ((ViewGroup) getSearchView().getParent()).removeView(getSearchView());
            }
            item.setIcon(R.drawable.ic_action_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setActionView(getSearchView());
            // This listener's expand and collapse callbacks are what keep isSearchOpen up to date.
            item.setOnActionExpandListener(searchListener);
            // The keyboard shows a Done key; pressing it only drops focus, and returning false
            // leaves the default editor handling in place.
            getSearchViewEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            getSearchViewEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        getSearchView().clearFocus();
                    }
                    return false;
                }
            });
        } else {
            // no searchview in actionbar
            mSearchView = null;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostResume() {
        // onPostResume runs after onResume, so a request with focus is applied here, posted to the
        // view's queue so that expansion and focus happen after the current resume pass.
        if (requestSearch == REQUEST_SEARCH_AND_FOCUS) {
            getSearchView().post(new Runnable() {

                @Override
                public void run() {
                    getSearchView().onActionViewExpanded();
                    requestSearchFocus();
                }
            });
        }
        // The request is consumed on every resume; onPause computes it again from the live state.
        requestSearch = 0;
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        // Reopens the search without requesting focus; the focused variant is left to
        // onPostResume.
        if (requestSearch == REQUEST_SEARCH) {
            getSearchView().onActionViewExpanded();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Snapshots the current state so that a resume without recreation restores it.
        requestSearch = getCurrentRequestSearch();
        super.onPause();
    }

    /** Add search item to menu */
    public static void addSearchToMenu(Menu menu) {
        // Adds the item with the id that onPrepareOptionsMenu looks for, in group NONE with order
        // 0.
        menu.add(Menu.NONE, R.id.search, 0, R.string.action_search);
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when there is no view or listener, or when the
        // listener did not consume the press.
        if (mSearchView == null || searchListener == null || !searchListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Props listener backPressed to visible fragment */
    protected class SearchFragmentListener implements ISearchListener {

        /**
         * Each callback below follows the same pattern: it delegates to the current fragment if it
         * implements ISearchListener, and otherwise returns false so that SearchView's own
         * handling applies.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d(TAG, "onQueryTextSubmit");
            // Hides the keyboard before the fragment handles the submitted query.
            UiUtils.hideKeyboard(BaseSearchViewAc2.this, getSearchView().findViewById(R.id.abs__search_src_text));
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onQueryTextSubmit(query);
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            Log.d(TAG, "onQueryTextChange");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onQueryTextChange(newText);
            }
            return false;
        }

        @Override
        public boolean onClose() {
            Log.d(TAG, "onClose");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onClose();
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "onFocusChange");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                ((ISearchListener) fragment).onFocusChange(v, hasFocus);
            }
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            Log.d(TAG, "onSuggestionSelect");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onSuggestionSelect(position);
            }
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            Log.d(TAG, "onSuggestionClick");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onSuggestionClick(position);
            }
            return false;
        }

        /**
         * Receives the search button click registered through setOnSearchClickListener and routes
         * it to onSearchClick.
         */
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick");
            onSearchClick();
        }

        @Override
        public void onSearchClick() {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                ((ISearchListener) fragment).onSearchClick();
            }
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
          // The flag is set before delegating, so it records the expand request whatever the
          // fragment returns.
          isSearchOpen = true;
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onMenuItemActionExpand(item);
            }
            // Without a listening fragment the menu item expands or collapses as asked.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
        	// Cleared before delegating, mirroring the expand callback.
        	isSearchOpen = false;
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof ISearchListener) {
                return ((ISearchListener) fragment).onMenuItemActionCollapse(item);
            }
            // Without a listening fragment the menu item expands or collapses as asked.
            return true;
        }

        /**
         * A fragment implementing IBackPressedListener decides alone, and an open search is not
         * closed here. Otherwise an open search gets an empty query without submitting, is
         * collapsed, and the flag is reset by hand, consuming the press. Returning false lets the
         * activity go back.
         */
        public boolean onBackPressed() {
            Log.w(TAG, "onBackPressed");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof IBackPressedListener) {
                return ((IBackPressedListener) fragment).onBackPressed();
            } else if (mSearchView != null && isSearchOpen) {
                mSearchView.setQuery("", false);
                mSearchView.onActionViewCollapsed();
                isSearchOpen = false;
                return true;
            }
            return false;
        };

    };

    /** Focus search field */
    public void requestSearchFocus() {
        // Focuses the SearchView, then its inner field, then moves the cursor to the end of the
        // text; for the query "abc" the selection becomes 3.
        getSearchView().requestFocusFromTouch();
        getSearchViewEditText().requestFocus();
        getSearchViewEditText().setSelection(getSearchViewEditText().getText().length());
    }

    /** True if search has focus */
    public boolean hasSearchViewFocus() {
        return getSearchViewEditText().hasFocus();
    }

    private EditText getSearchViewEditText() {
        // Finds the inner text field by the id abs__search_src_text; callers use the result
        // without a null check.
        return (EditText) getSearchView().findViewById(R.id.abs__search_src_text);
    }

    /** Is Search menu item expanded? */
    public boolean isSearchOpen() {
        return isSearchOpen;
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // The Boolean tag is read before the menu is invalidated; true brings focus back
        // afterwards, while null or false clears focus.
        Boolean tag = (Boolean) getSearchView().getTag();
        super.supportInvalidateOptionsMenu();
        if (tag != null && tag) {
            requestSearchFocus();
        } else {
            getSearchView().clearFocus();
        }
    }
}
