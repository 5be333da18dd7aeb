/*
 * Lists the instructions of one category from the local database and opens a detail fragment for
 * the tapped row. A background InstructionLoader is started when the activity is created, and each
 * successful load rereads the stored rows. onActivityCreated, onLoadFinished and setOrder all
 * refill the same instructions list in place, and the adapter wraps that list. The category comes
 * from setCategory, or is read back by id from the arguments through getCategory. A sort submenu
 * switches the order, and the starting order comes from getDefaultOrder.
 */
package cz.quatano.android.dtest.fragment.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.entity.Instruction;
import cz.quatano.android.dtest.api.loader.InstructionLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseListFragment;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InstructionList extends BaseListFragment implements LoaderManager.LoaderCallbacks<Boolean>
{
    public static final String TAG = "InstructionList";
    private List<Instruction>				instructions;
    private MyAdapter		 				adapter;
    private Category						category;
    
    /**
     * Sort order passed to Instruction.getInstructions. It is set from getDefaultOrder in onCreate
     * and changed through setOrder.
     */
    protected int order;
    
	/**
	 * Stores the id in the arguments as well as the object, so getCategory can query it again when
	 * the field is empty, as in a newly created instance. Returns this so it can be chained after
	 * the constructor.
	 */
	public InstructionList setCategory(Category category) {
		this.category = category;
		getArguments().putInt("id", category.getId());
		return this;
	}
	
	/**
	 * Queries the category by the stored id only on first use. A SQLException is only logged, so
	 * the result can be null, which onActivityCreated checks before using it.
	 */
	private Category getCategory() {
		if (category == null) {
			try {
				category = getHelper().getCategoryDao().queryForId(getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return category;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		// Created once per instance. The adapter wraps this very list, so later refreshes must
		// clear and refill it rather than assign a new one.
		this.instructions = new ArrayList<Instruction>();
		
		this.order = getDefaultOrder();
		
		setHasOptionsMenu(true);
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a category no loader is started and no adapter is set.
		if (getCategory() == null) {
			return;
		}
		setTitle(getCategory().getName());

		// The loader id must match the one checked in onLoadFinished.
		getLoaderManager().initLoader(Loaders.INSTRUCTION_LIST, null, this).forceLoad();
		
		// Built for each new activity, so the retained fragment keeps no destroyed one.
		this.adapter = new MyAdapter(getActivity(), R.layout.list_instruction, this.instructions);
		this.setListAdapter(adapter);
		this.setListShown(false);
		dataToTheAdapter();
	}

	@Override public void onListItemClick(ListView l, View v, int position,	long id) {
		try {
			// The position indexes instructions directly, which matches the rows because the
			// adapter displays that same list.
			InstructionDetailFragment fragment = new InstructionDetailFragment().setInstruction(instructions.get(position));
			getBaseActivity().replaceFragment(fragment);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * The list becomes visible when rows exist or the device is offline. When it is online with no
	 * rows, it stays hidden until the loader ends. For example, offline with 0 rows it shows the
	 * offline empty text; online with 0 rows the progress indicator stays.
	 */
	private void dataToTheAdapter() {
		try {
			List<Instruction> list = Instruction.getInstructions(getHelper(), getCategory().getId(), this.order);
			this.instructions.clear();
			this.instructions.addAll(list);
			if ((this.instructions.size() > 0) || !Utils.isInternetAvailable(getActivity())) {
				setListShown(true);

				if (this.instructions.size() == 0) {
					setEmptyText(getString(R.string.load_error_offline));
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		// Runs even after a SQLException, in which case the list keeps its previous contents.
		adapter.notifyDataSetChanged();
	}
    
    @Override public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new InstructionLoader(getCategory().getId(), getActivity());
	}

	@Override public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// A failed load keeps whatever rows are stored. The connection error shows only when
		// nothing is listed and the device is online; the offline case already has its empty text.
		if ((loader.getId() == Loaders.INSTRUCTION_LIST) && (data)) {
			dataToTheAdapter();
		} else if (instructions.isEmpty() && Utils.isInternetAvailable(getActivity())) {
			showConnectionError();
		}
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SubMenu sortMenu = menu.addSubMenu(R.string.action_sort);
		sortMenu.setIcon(R.drawable.ic_action_sort);
		sortMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Adds one item for each of the sort codes 1, 2 and 3. sortOrder copies the loop variable
		// because the anonymous listener can only use a final local.
		for (int sort = 1; sort <= 3; sort++) {
			final int sortOrder = sort;
			MenuItem menuItem = sortMenu.add(Instruction.getSortText(sort, getActivity()));
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					setOrder(sortOrder);
					return true;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    /**
     * Rereads from the database in the new order instead of sorting the current list in memory.
     */
    protected void setOrder(int order) {
		this.order = order;
		dataToTheAdapter();
	}
    
	/**
	 * Subclasses can override this to start with a different order.
	 */
	protected int getDefaultOrder() {
		return Instruction.ORDER_DATE;
	}
    
    @Override public void onLoaderReset(Loader<Boolean> loader) {}
    
    private class MyAdapter extends ArrayAdapter<Instruction> {
		private LayoutInflater mInflater;
		private int textViewResourceId;
		
		public MyAdapter(Context context, int textViewResourceId, List<Instruction> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Reuses convertView only when its tag holds this adapter's ViewHolder. Otherwise it
		 * inflates the row layout and caches its name and date views in a new holder.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Instruction item = getItem(position);
	        ViewHolder holder;
			
			if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(textViewResourceId, null);
	            holder.text = (TextView) convertView.findViewById(R.id.name);
	            holder.date = (TextView) convertView.findViewById(R.id.dateOfIssue);
	            convertView.setTag(holder);
	        }
			
            holder.text.setText(item.getName());
            holder.date.setText(StringTimeUtils.getDateString(item.getDate()));
            return convertView;
		}
		
		private class ViewHolder {
			TextView date;
			TextView text;
		}
	}
    
}
