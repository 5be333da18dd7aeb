/*
 * Adds an action-bar search field to the fragment host when the current fragment implements
 * Searchable. Each query change is stored in mQuery and forwarded to the current fragment if it
 * implements DtestSearchView.OnQueryTextListener. mSearchRequestedFlags records whether search
 * should be collapsed (0), expanded (REQUEST_SEARCH), or expanded with focus
 * (REQUEST_SEARCH_AND_FOCUS). Focus changes and onPause update it, it is saved with the query, and
 * it is applied when the options menu is built or a fragment calls onFragmentResumed. Back goes
 * first to a fragment implementing IBackPressedListener; otherwise it closes an open search.
 */
package cz.quatano.android.dtest.activity.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.widget.DtestSearchView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.fragment.base.IBackPressedListener;
import cz.quatano.android.lib.utils.UiUtils;

public class BaseSearchActivity extends BaseFragmentActivity {

    /**
     * Intent extra that opens search with focus on first launch; it is also the bundle key for the
     * saved flags.
     */
    public static final String EXTRA_SEARCH_OPEN = "search";
    public static final String QUERY = "query";
    public static final String TAG = "SEARCH";

    private DtestSearchView mSearchView;

    private MenuItem mSearchViewMenuItem;
    /**
     * A view in R.layout.activity_search that takes focus away from the search field.
     */
    private View focusable;
    private String mQuery;
    private SearchListener mListener = new SearchListener();
    /**
     * Holds 0, REQUEST_SEARCH or REQUEST_SEARCH_AND_FOCUS.
     */
    private int mSearchRequestedFlags;

    private static final int REQUEST_SEARCH_AND_FOCUS = 1;
    private static final int REQUEST_SEARCH = 2;

    @Override
    protected View onCreateView() {
        return LayoutInflater.from(this).inflate(R.layout.activity_search, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query is restored before the menu is built, so onCreateSearchView can pre-fill the
        // field.
        if (savedInstanceState != null && savedInstanceState.containsKey(QUERY)) {
            setQuery(savedInstanceState.getString(QUERY));
        }

        // The intent extra only counts on first creation. After recreation, the saved flags below
        // replace it, defaulting to 0 when absent.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SEARCH_OPEN, false)) {
            mSearchRequestedFlags = REQUEST_SEARCH_AND_FOCUS;
        }

        if (savedInstanceState != null) {
            mSearchRequestedFlags = savedInstanceState.getInt(EXTRA_SEARCH_OPEN, 0);
        }

        // Looked up after super.onCreate, because the layout is set there.
        focusable = findViewById(R.id.focusable);

    }

    public boolean isSearchOpen() {
        // An iconified search view is collapsed, so "open" means the view exists and is expanded.
        return mSearchView != null && !mSearchView.isIconified();
    }

    protected String getSearchHint() {
        return getString(R.string.search_products);
    }

    private DtestSearchView onCreateSearchView() {
        // Built with the action bar's themed context so the field matches the action bar style.
        DtestSearchView dtestSearchView = new DtestSearchView(getSupportActionBar().getThemedContext());
        dtestSearchView.setQueryHint(getSearchHint());

        if (!TextUtils.isEmpty(mQuery)) {
            dtestSearchView.setQuery(mQuery, false);
        }

        dtestSearchView.setOnQueryTextListener(mListener);
        dtestSearchView.setOnFocusChangeListener(mListener);
        dtestSearchView.setOnCloseListener(mListener);
        dtestSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The inner text field shares the listener, so its own focus changes also update the
        // flags.
        dtestSearchView.findViewById(R.id.abs__search_src_text).setOnFocusChangeListener(mListener);
        EditText editText = (EditText) dtestSearchView.findViewById(R.id.abs__search_src_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and drops focus but leaves search expanded. Returning
                // false lets the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                }
                return false;
            }
        });

        return dtestSearchView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is added only for Searchable fragments; other fragments get the menu
        // from super alone.
        if (getCurrentFragment() instanceof Searchable) {
            mSearchViewMenuItem = menu.add(0, R.id.search, 0, R.string.action_search)
                    .setIcon(R.drawable.ic_action_search).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (mSearchViewMenuItem == null) {
                mQuery = "";
                mSearchView = null;
                return super.onPrepareOptionsMenu(menu);
            } else {

                // Reuses an action view already attached to the item, otherwise creates a new one.
                if (mSearchViewMenuItem.getActionView() == null) {
                    mSearchView = onCreateSearchView();
                    mSearchViewMenuItem.setActionView(mSearchView);
                } else {
                    mSearchView = (DtestSearchView) mSearchViewMenuItem.getActionView();
                }
                boolean buildCallResult = super.onCreateOptionsMenu(menu);

                // Pending flags are applied here because the search view first exists at this
                // point. After a rotation saved with REQUEST_SEARCH, for example, search reopens
                // with the keyboard hidden.
                if (mSearchRequestedFlags == REQUEST_SEARCH) {
                    expandSearch();
                    clearFocus();
                } else if (mSearchRequestedFlags == REQUEST_SEARCH_AND_FOCUS) {
                    expandSearch();
                    requestSearchFocus();
                } else {
                    collapseSearch();
                }

                return buildCallResult;

            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Focus moves to the placeholder even before a search field exists. Afterwards the flags
     * become REQUEST_SEARCH if search is still expanded, otherwise 0.
     */
    public void clearFocus() {
        focusable.requestFocus();
        if (getSearchViewEditText() == null) {
            return;
        }
        getSearchViewEditText().clearFocus();
        mSearchView.clearFocus();
        UiUtils.hideKeyboard(this, mSearchView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchRequestedFlags = isSearchOpen() ? REQUEST_SEARCH : 0;
    }

    /**
     * Reads the text field through the menu item's action view. Returns null before the menu is
     * built or when there is no search item.
     */
    private EditText getSearchViewEditText() {
        if (mSearchViewMenuItem != null && mSearchViewMenuItem.getActionView() != null) {
            return (EditText) mSearchViewMenuItem.getActionView().findViewById(R.id.abs__search_src_text);
        } else {
            return null;
        }

    }

    /**
     * @param query
     *            the query to set. Setting <code>null</code> query deletes any engaged query.
     */
    public void setQuery(@Nullable String query) {
        // Null becomes "", so after this call mQuery never holds null.
        if (query == null) {
            query = "";
        }

        mQuery = query;

        if (mSearchView != null) {
            mSearchView.setQuery(mQuery, false);
        }
    }

    @NonNull
    public String getQuery() {

        // mQuery starts out null, so this guard keeps the result non-null.
        if (mQuery == null) {
            return "";
        }
        return mQuery;
    }

    @Override
    public void onBackPressed() {
        // SearchListener decides first; the default Back runs only if it returns false.
        if (!mListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Captures the live search state so that a return or recreation restores it.
        mSearchRequestedFlags = getCurrentRequestSearchFlags();
        super.onPause();
    }

    /**
     * Derives the flags from the live view. Open with a focused field gives
     * REQUEST_SEARCH_AND_FOCUS, open without focus gives REQUEST_SEARCH, and closed gives 0.
     */
    private int getCurrentRequestSearchFlags() {
        if (isSearchOpen()) {
            if (getSearchViewEditText().hasFocus()) {
                return REQUEST_SEARCH_AND_FOCUS;
            } else {
                return REQUEST_SEARCH;
            }
        } else {
            return 0;
        }
    }

    public boolean hasFocus() {
        return getCurrentRequestSearchFlags() == BaseSearchActivity.REQUEST_SEARCH_AND_FOCUS;
    }

    public void requestSearchFocus() {
        // The flag is set even without a view, so it applies when the menu is created later.
        mSearchRequestedFlags = REQUEST_SEARCH_AND_FOCUS;
        if (mSearchView != null) {
            mSearchView.requestFocusFromTouch();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved only once the search view exists. Otherwise the keys are missing, and
        // onCreate restores flags 0.
        if (mSearchView != null) {
            outState.putSerializable(QUERY, mQuery);
            Log.i(TAG, getSearchViewEditText().hasFocus() + "");
            outState.putInt(EXTRA_SEARCH_OPEN, getCurrentRequestSearchFlags());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens search window
     */
    public void expandSearch() {
        // Does nothing before the search menu item exists.
        if (mSearchViewMenuItem != null) {
            mSearchView.onActionViewExpanded();
        }
    }

    /**
     * Resets the flags last, because clearFocus may set REQUEST_SEARCH while the view is still
     * expanded.
     */
    public void collapseSearch() {
        clearFocus();
        setQuery("");
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
        }
        mSearchRequestedFlags = 0;
    }

    /**
     * Fragments call this on resume to reapply the flags in the same way as onCreateOptionsMenu.
     */
    public void onFragmentResumed() {
        switch (mSearchRequestedFlags) {
        case BaseSearchActivity.REQUEST_SEARCH :
            expandSearch();
            clearFocus();
            break;
        case BaseSearchActivity.REQUEST_SEARCH_AND_FOCUS :
            expandSearch();
            requestSearchFocus();
            break;
        default :
            clearFocus();
            collapseSearch();
            break;
        }

    }

    /**
     * One instance serves the query, focus and close callbacks for both the search view and its
     * text field.
     */
    private class SearchListener implements DtestSearchView.OnQueryTextListener, View.OnFocusChangeListener,
            DtestSearchView.OnCloseListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit only hides the keyboard and reports the event as handled; filtering happens
            // through onQueryTextChange.
            if (mSearchViewMenuItem != null) {
                UiUtils.hideKeyboard(BaseSearchActivity.this,
                        mSearchViewMenuItem.getActionView().findViewById(R.id.abs__search_src_text));
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Stored before forwarding, so getQuery reflects the typed text even when the fragment
            // does not listen.
            mQuery = query;
            Log.v(TAG, query + "");
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof DtestSearchView.OnQueryTextListener) {
                return ((DtestSearchView.OnQueryTextListener) currentFragment).onQueryTextChange(query);
            }
            return false;

        }

        public boolean onBackPressed() {

            Log.w(TAG, "onBackPressed");
            Fragment currentFragment = getCurrentFragment();

            // A fragment implementing IBackPressedListener takes full control even while search is
            // open, and its result decides whether the default Back runs.
            if (currentFragment != null && currentFragment instanceof IBackPressedListener) {
                return ((IBackPressedListener) currentFragment).onBackPressed();
            } else if (isSearchOpen()) {
                setQuery("");
                collapseSearch();
                return true;
            }
            return false;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Log.v(TAG, "onFocusChange " + hasFocus);

            // For example, the field gaining focus while expanded gives REQUEST_SEARCH_AND_FOCUS.
            // Losing focus gives REQUEST_SEARCH and moves focus to the placeholder.
            if (isSearchOpen()) {
                mSearchRequestedFlags = hasFocus ? REQUEST_SEARCH_AND_FOCUS : REQUEST_SEARCH;
            } else {
                mSearchRequestedFlags = 0;
            }

            if (!hasFocus) {
                focusable.requestFocus();
            }

            Log.v(TAG, "onFocusChange result" + mSearchRequestedFlags);
        }

        @Override
        public boolean onClose() {
            setQuery("");
            collapseSearch();
            return true;
        }
    }

    /**
     * Marker interface; only fragments implementing it get the search action item.
     */
    public interface Searchable {

    }
}
