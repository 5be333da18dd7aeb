/*
 * Displays one shopping-guide instruction: its title, issue date, perex and body in web views,
 * plus a link to its category. The instruction comes from the field set by setInstruction, or else
 * it is read lazily from the database by the id kept in the fragment arguments. When neither gives
 * one, an InstructionLoader is run for the category id in the arguments, and onLoadFinished calls
 * fillData again once it succeeds. Because both setters write into the arguments, they need a
 * Bundle to already be there. The options menu adds a share action that sends the instruction's
 * URL.
 */
package cz.quatano.android.dtest.fragment.guide;

import android.content.Intent;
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
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.entity.Instruction;
import cz.quatano.android.dtest.api.loader.InstructionLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.fragment.tests.SubCategoryList;
import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.sql.SQLException;

public class InstructionDetailFragment extends BaseFragment
		 implements

		LoaderManager.LoaderCallbacks<Boolean> {

	public static final String TAG = "InstructionDetailFragment";
	public static final String EXTRA_CATEGORY_ID = "category";

	private WebView perex;
	private WebView body;
	private TextView date;
	private TextView title;
	private TextView linkCategory;

	private View progressBar;

	private RelativeLayout linkArea;

	private Instruction instruction;
	private Category category;

	/**
	 * Keeps the object itself and also its id in the arguments, so getInstruction can read it back
	 * by id whenever the field is null.
	 */
	public InstructionDetailFragment setInstruction(Instruction instruction) {
		this.instruction = instruction;
		getArguments().putInt("id", instruction.getId());
		return this;
	}

	/**
	 * Stores only ids. The instruction is looked up later by getInstruction, and the category id
	 * is what onCreateLoader passes to the loader.
	 */
	public InstructionDetailFragment setInstruction(int instructionId,
			int categoryId) {
		getArguments().putInt("id", instructionId);
		getArguments().putInt(EXTRA_CATEGORY_ID, categoryId);

		return this;
	}

	/**
	 * Caches the first non-null lookup in the field. It returns null when the query fails or no
	 * row matches; with no id stored, getInt yields 0 and that id is queried.
	 */
	private Instruction getInstruction() {
		if (instruction == null) {
			try {
				instruction = getHelper().getInstructionDao().queryForId(
						getArguments().getInt("id"));
			} catch (SQLException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return instruction;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_activity_shopping_guide);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// fillData runs here because it needs the views built in onCreateView, which has finished
		// by this point.
		super.onActivityCreated(savedInstanceState);

		fillData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.activity_instruction_detail, null);

		title = (TextView) view.findViewById(R.id.title);
		date = (TextView) view.findViewById(R.id.dateOfIssue);
		perex = (WebView) view.findViewById(R.id.perex);
		setupSslWebView(perex);
		body = (WebView) view.findViewById(R.id.body);
		setupSslWebView(body);
		linkCategory = (TextView) view.findViewById(R.id.linkCategory);

		progressBar = view.findViewById(R.id.progressBar);

		// click on associated category
		linkArea = (RelativeLayout) view.findViewById(R.id.productLink);
		// Hidden until fillData finds the instruction's category.
		linkArea.setVisibility(View.GONE);
		linkArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the category field set by fillData; the area is only made visible once that
				// field is non-null.
				SubCategoryList list = new SubCategoryList()
						.setCategory(category);
				getBaseActivity().replaceFragment(list);
			}
		});

		return view;
	}

	private void fillData() {
		Log.d(TAG, "fillData()");

		// When the instruction is not stored yet, the loader fetches it and onLoadFinished calls
		// fillData again.
		if (getInstruction() == null) {
			progressBar.setVisibility(View.VISIBLE);
			getLoaderManager()
					.restartLoader(Loaders.INSTRUCTION_LIST, null,
							this).forceLoad();
		} else {

			progressBar.setVisibility(View.GONE);
			Log.d(TAG, "fillDat not null");

			Instruction item = getInstruction();
			fillIfNotNull(title, item.getName());
			fillIfNotNull(date, StringTimeUtils.getDateString(item.getDate()));
			// The perex is wrapped in a minimal HTML page whose style removes paragraph margin and
			// padding.
			String perexString = "<html><head><style type=\"text/css\">p {margin:0; padding: 0;}</style></head><body>"
					+ item.getPerex() + "</body></html>";

			loadDtestData(perex, perexString);

			fillIfNotNullEncodedHtml(body, item.getText());

			// The category is looked up by the instruction's category id. If no row is found the
			// link stays hidden, and a database error is only printed.
			try {

				// fill category
				category = getHelper().getCategoryDao().queryForId(
						getInstruction().getCategoryId());

				if (category != null) {
					fillIfNotNull(linkCategory, category.getName());
					linkArea.setVisibility(View.VISIBLE);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		// The share item is added on every menu creation; it is shown in the action bar when there
		// is room.
		MenuItem menuItem = menu.add(R.string.action_share);
		menuItem.setIcon(R.drawable.ic_action_share);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Nothing to share while the instruction is not stored (still loading or not found).
				if (getInstruction() == null) {
					return false;
				}

				// The chooser offers any app that accepts plain text: the subject is
				// getTextFacebook and the body is the instruction URL.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getInstruction()
						.getTextFacebook());
				sendIntent.putExtra(Intent.EXTRA_TEXT, getInstruction().getUrl());
				startActivity(Intent.createChooser(sendIntent, getResources()
						.getString(R.string.title_share_chooser)));

				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// The category id comes from the arguments. It is 0 when only setInstruction(Instruction)
		// was used, because getInt returns 0 for a missing key.
		return new InstructionLoader(getArguments().getInt(
				EXTRA_CATEGORY_ID), getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// The view is refilled only for this loader and only when the load reported success and stored
		// the instruction; otherwise the load is over and its progress is hidden.
		if (loader.getId() == Loaders.INSTRUCTION_LIST && data && getInstruction() != null) {
			// The instruction is now stored, so this pass fills the views and hides the progress
			// bar.
			fillData();
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
}
