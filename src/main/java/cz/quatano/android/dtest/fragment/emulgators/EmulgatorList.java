package cz.quatano.android.dtest.fragment.emulgators;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.api.entity.Emulgator;
import cz.quatano.android.dtest.fragment.base.BaseSearchListFragment;
import cz.quatano.android.dtest.fragment.base.IBackPressedListener;
import cz.quatano.android.dtest.tools.ThreadSafeArrayList;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.UiUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment showing list of Emulgators
 * 
 */
public class EmulgatorList extends BaseSearchListFragment implements
		IBackPressedListener, BaseSearchActivity.Searchable {

	public static final String TAG = "EmulgatorList";
	private static final String SEARCH_STRING = "searchString";

	private LoadEmulgatorsTask bgThread;

	private List<Emulgator> emulgators;
	private List<Emulgator> emulgatorsAll = new ArrayList<Emulgator>();

	private MyAdapter adapter;


	private static final Map<Character, Character> simplifyMap = new HashMap<Character, Character>();
	/**
	 * This flag is static, so it is shared by every instance. notifyNewData sets it and
	 * hasDataChenged clears it.
	 */
	private static boolean newData = false;
	static {
		// The two strings must stay the same length and aligned by position: each character maps to
		// the one at the same index in the second string. Characters that are not listed pass through
		// unchanged.
		String diacriticLetters = "abcdefghijklmnopqrstuvwxyz0123456789áäčďéěíľňóöôřšťüúůýžÁÄČĎĚÉÍĽŇÓÖÔŘŠŤÜÚŮÝŽABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String nonDiacriticLetters = "abcdefghijklmnopqrstuvwxyz0123456789aacdeeilnooorstuuuyzAACDEEILNOOORSTUUUYZABCDEFGHIJKLMNOPQRSTUVWXYZ";

		for (int i = 0; i < diacriticLetters.length(); i++) {
			simplifyMap.put(diacriticLetters.charAt(i),
					nonDiacriticLetters.charAt(i));
		}
	}

	private String query;

	public EmulgatorList() {
		// This makes getArguments() non-null from the start, so the search string can be stored
		// and read back without null checks.
		setArguments(new Bundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter wraps this same list, so clearing it and adding to it take effect on screen
		// after notifyDataSetChanged.
		emulgators = new ThreadSafeArrayList<Emulgator>();

		setTitle(R.string.title_activity_emulgator);
		setHasOptionsMenu(true);

		setRetainInstance(true);

		if (savedInstanceState != null) {
			query = savedInstanceState.getString("query");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("query", query);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built for each new activity, so the retained fragment keeps no destroyed one.
		adapter = new MyAdapter(getActivity(), R.layout.list_emulgator,
				emulgators);
		setListAdapter(adapter);
	}

	private void doSearch() {
		resetList();

		// The query is lowercased and then unaccented, so it compares against names, aliases and
		// codes normalized the same way in LoadEmulgatorsTask.
		String q = getSearchActivity().getQuery().toLowerCase();
		q = unAccent(q);

		loadData(q);
		// The normalized query is kept in the arguments so that onResume can restore it into the
		// search view and filter with it again.
		getArguments().putString(SEARCH_STRING, q);
	}

	@Override
	protected boolean onQueryTextChange(String newText, boolean queryChanged) {
		Log.i(TAG, newText);

		// Before the view exists, the text change is consumed but no search runs. Only a changed
		// query triggers filtering.
		if (getView() == null) {
			return true;
		}
		if (queryChanged) {
			doSearch();
			return true;
		}
		return false;
	}

	protected void loadAllEmulgators() {
		try {
			emulgatorsAll = Emulgator.getEmulgators(getHelper());
		} catch (SQLException e) {
			e.printStackTrace();
			// If the query fails, an empty source list means the task ends with an empty list and
			// shows the empty-list text.
			emulgatorsAll = new ArrayList<Emulgator>();
		}
	}

	/**
	 * Loads new data to the list
	 * 
	 * @param search
	 *            string to filter the source
	 */
	protected void loadData(String search) {
		// The progress indicator replaces the list only when nothing is shown. Otherwise the old
		// results stay visible until the new ones arrive.
		if (emulgators.isEmpty()) {
			setListShown(false);
		}

		// The running task is cancelled so its onPostExecute cannot later overwrite the newer
		// results. A cancelled AsyncTask calls onCancelled instead.
		if (bgThread != null) {
			bgThread.cancel(true);
			bgThread = null;
		}

		bgThread = new LoadEmulgatorsTask();
		bgThread.execute(search);
	}
	

	@Override
	public void onResume() {
		String s = getArguments().getString(SEARCH_STRING);
		if (s != null && !s.equals("")) {
			Log.d(TAG, "settign query");
			getSearchActivity().setQuery(s);
			getSearchActivity().expandSearch();
		}

		// Because of short-circuiting, hasDataChenged is only consulted when the list is
		// non-empty. An empty list leaves the flag set for a later resume.
		if (emulgators.size() == 0 || hasDataChenged()) {
			loadAllEmulgators();
			String search = getArguments().getString(SEARCH_STRING);
			loadData((search == null) ? "" : search);
		}

		super.onResume();
	}
	


	/**
	 * Returns information if the session data has changed or not
	 * 
	 * @return
	 */
	private boolean hasDataChenged() {
		// This is a one-shot read: it returns true at most once per notifyNewData call.
		boolean changed = newData;
		newData = false;
		return changed;
	}

	/**
	 * This method notifies Emulgator list fragment that the session has more
	 * data and it needs to be refreshed
	 */
	public static void notifyNewData() {
		newData = true;
	}

	protected int getListSize() {
		return emulgators.size();
	}

	/**
	 * Clears the list
	 */
	protected void resetList() {
		emulgators.clear();
		adapter.notifyDataSetChanged();
		setListShown(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "" + position);
		Log.d(TAG, "" + emulgators.get(position).getName());

		// open Emulgator detail
		EmulgatorDetailFragment fragment = new EmulgatorDetailFragment()
				.setEmulgator(emulgators.get(position));
		getBaseActivity().replaceFragment(fragment);
		UiUtils.hideKeyboard(getActivity(), getView());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only listed characters are mapped and case is kept, so callers lowercase first. Runs of
	 * spaces collapse to one, for example "Kyselina  citrónová" becomes "Kyselina citronova".
	 */
	public static String unAccent(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (simplifyMap.containsKey(c))
				sb.append(simplifyMap.get(c));
			else
				sb.append(c);
		}
		int index = 0;
		while ((index = sb.indexOf("  ", index)) != -1) {
			// The search restarts at the same index after each replacement, so a run of any length
			// shrinks to a single space.
			sb.replace(index, index + 2, " ");
		}
		return sb.toString();
	}

	/****************** ASYNC TASK ******************/

	/**
	 * This class is responsible for loading new data to the list. It filters
	 * entire list of emulgators based on search query
	 * 
	 */
	private class LoadEmulgatorsTask extends AsyncTask<String, Void, Void> {

		private List<Emulgator> emulgatorsTask;

		@Override
		protected Void doInBackground(String... params) {
			String searchTxt = params[0];
			// The filter works on a copy, so removing items never touches emulgatorsAll.
			emulgatorsTask = new ArrayList<Emulgator>();

			if (emulgatorsAll != null) {
				emulgatorsTask.addAll(emulgatorsAll);
			}
			// The items are shared with earlier searches, so an alias they matched is cleared first.
			for (Emulgator emulgator : emulgatorsTask) {
				emulgator.setSearchAlias("");
			}

			// An empty query keeps every item. Otherwise non-matching items are collected into
			// result and removed after the loop.
			if (!searchTxt.equals("")) {

				List<Emulgator> result = new ArrayList<Emulgator>();
				for (Emulgator emulgator : emulgatorsTask) {
					String name = unAccent(emulgator.getName().toLowerCase());
					String alias = unAccent(emulgator.getAlias().toLowerCase());
					String code = unAccent(emulgator.getCode().toLowerCase());

					Log.v("emulgator", "" + name + "-" + code + "-" + alias);

					if (name.contains(searchTxt)
							|| code.replaceAll(" ", "").contains(searchTxt) // code
																			// without
																			// spaces
							|| code.contains(searchTxt)) {
						continue;
					} else if (alias.contains(searchTxt)) {
						// The normalized and raw aliases are split the same way, so the index
						// found in aliasArray selects the matching raw alias. getAlias joins the
						// aliases with ", ", and unAccent does not add or remove it.
						List<String> aliasArray = new ArrayList<String>(
								Arrays.asList(alias.split(", ")));

						List<String> aliasArrayRaw = new ArrayList<String>(
								Arrays.asList(emulgator.getAlias().split(", ")));

						for (String string : aliasArray) {
							if (string.trim().contains(searchTxt)) {
								int index = aliasArray.indexOf(string);

								emulgator.setSearchAlias(aliasArrayRaw.get(
										index).trim());
								/* break loop */
								break;
							}
						}
					} else {
						result.add(emulgator);
					}

				}
				emulgatorsTask.removeAll(result);
			}

			Collections.sort(emulgatorsTask,
					new Comparator<Emulgator>() {
						public int compare(Emulgator emulgator1,
								Emulgator emulgator2) {

							int code1 = -1;
							int code2 = -1;
							// Only the digits of the code are compared, for example "E 471"
							// gives 471. A code with no digits makes parseInt throw and keeps
							// -1, so it sorts first.
							try {
								code1 = Integer.parseInt(emulgator1.getCode()
										.replaceAll("\\D+", ""));
							} catch (Exception e) {
							}
							try {
								code2 = Integer.parseInt(emulgator2.getCode()
										.replaceAll("\\D+", ""));
							} catch (Exception e) {
							}

							return code1 - code2;
						}
					});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// update UI

			emulgators.clear();
			// This runs on the UI thread, so the adapter's list only changes there.
			emulgators.addAll(emulgatorsTask);

			try {
				setListShown(true);
				adapter.notifyDataSetChanged();

				if (EmulgatorList.this.emulgators.size() == 0) {
					EmulgatorList.this
							.setEmptyText(getString(R.string.empty_emulgators_list_text));
				}

			} catch (Exception e) {

			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "thread cancelled");
		}
	}

	/****************** MY ADAPTER ******************/
	private class MyAdapter extends ArrayAdapter<Emulgator> {

		private LayoutInflater mInflater;

		private int textViewResourceId;

		/**
		 * The default constructor
		 * 
		 * @param context
		 *            Context
		 * @param textViewResourceId
		 *            ResourceId for the list items
		 * @param objects
		 *            List of items
		 */
		public MyAdapter(Context context, int textViewResourceId,
				List<Emulgator> objects) {
			super(context, textViewResourceId, objects);

			this.textViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Emulgator item = getItem(position);
			ViewHolder holder = null;

			// The ViewHolder Pattern
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(textViewResourceId, null);

				holder.codeCont = (LinearLayout) convertView
						.findViewById(R.id.codeContainer);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.groups = (TextView) convertView.findViewById(R.id.groups);
				holder.warning = (ImageView) convertView
						.findViewById(R.id.warning);
				holder.green = (ImageView) convertView.findViewById(R.id.green);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set content to gui
			if (item.isWarning()) {
				holder.codeCont.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.emulgator_gradient_red));
			} else if (item.isGreen()) {
				holder.codeCont.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.emulgator_gradient_green));
			} else {
				holder.codeCont.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.emulgator_gradient_grey));
			}

			holder.code.setText(item.getCode());
			// The matched alias is shown in brackets only when the search matched through an
			// alias.
			if (item.getSearchAlias().equals("")) {
				holder.name.setText(item.getName());
			} else {
				holder.name.setText(item.getName() + " ("
						+ item.getSearchAlias() + ")");
			}

			holder.groups.setText(item.getGroupsString());

			// Both icons are set in every branch because recycled rows keep the previous item's
			// visibility.
			if (item.isWarning()) {
				holder.warning.setVisibility(View.VISIBLE);
				holder.green.setVisibility(View.GONE);
			} else if (item.isGreen()) {
				holder.warning.setVisibility(View.GONE);
				holder.green.setVisibility(View.VISIBLE);
			} else {
				holder.warning.setVisibility(View.GONE);
				holder.green.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			LinearLayout codeCont;
			TextView code;
			TextView name;
			TextView groups;
			ImageView warning;
			ImageView green;
		}
	}

	@Override
	public boolean onBackPressed() {
		// If Search view is opened, close it. It will consume backPress event
		// If Search view is closed, back press event isn't consumed and will
		// normally perform  Activity.onBackPressed()
		if (getSearchActivity().isSearchOpen()) {
			getSearchActivity().collapseSearch();
			return true;
		} else {
			return false;
		}
		
	}
}
