/*
 * List fragment base that keeps the hosting BaseSearchActivity's search field in step with the
 * fragment. It requests focus once when created with the first-focus flag, stores the focus state
 * in the arguments on pause, and reports resumes to the activity. It also remembers the last query
 * so subclasses learn whether the text really changed.
 */
package cz.quatano.android.dtest.fragment.base;

import android.os.Bundle;

import com.actionbarsherlock.widget.DtestSearchView;

import cz.quatano.android.dtest.activity.base.BaseSearchActivity;

public class BaseSearchListFragment extends BaseListFragment implements
		DtestSearchView.OnQueryTextListener {

	public static final String TAG = "BaseSearchListFragment";
	public static final String FIRST_FOCUS = "firstFocus";
	public static final String FOCUS = "focus";

	private String query;

	public BaseSearchListFragment() {
		// Guarantees an arguments Bundle for the builder and setter methods here and in
		// subclasses.
		setArguments(new Bundle());
	}

	public BaseSearchListFragment withFirstSearchFocus() {
		getArguments().putBoolean(FIRST_FOCUS, true);
		return this;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().getBoolean(FIRST_FOCUS)) {
			getSearchActivity().requestSearchFocus();
			// Cleared so focus is requested only the first time, not on later re-creations.
			getArguments().putBoolean(FIRST_FOCUS, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	protected BaseSearchActivity getSearchActivity() {
		// Unchecked cast; onResume and the focus helpers test the host type first, but
		// onActivityCreated and the query methods do not.
		return (BaseSearchActivity) getActivity();
	}

	@Override
	public void onResume() {
		if (getActivity() instanceof BaseSearchActivity) {
			getSearchActivity().onFragmentResumed();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		saveSearchFocus();
		super.onPause();
	}

	protected void resumeSearchFocus() {
		if (getActivity() instanceof BaseSearchActivity) {
			if (getArguments().getBoolean(FOCUS))
				getSearchActivity().requestSearchFocus();
			else
				getSearchActivity().clearFocus();
		}
	}

	protected void saveSearchFocus() {
		if (getActivity() instanceof BaseSearchActivity) {
			getArguments()
					.putBoolean(FOCUS, getSearchActivity().hasFocus());
		}
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		String prev = query;
		this.query = newText;
		// queryChanged is true on the first call or when the text differs, e.g. "ab" after "ab"
		// gives false.
		return onQueryTextChange(newText, (prev == null) || !newText.equals(prev));
	}

	protected String getQuery() {
		if (query == null)
			query = getSearchActivity().getQuery();
		return query;
	}

	protected boolean hasQueryChanged() {
		boolean changed = (query == null)
				|| !getSearchActivity().getQuery().equals(query);
		query = getSearchActivity().getQuery();
		return changed;
	}

	protected boolean onQueryTextChange(String query, boolean queryChanged) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
