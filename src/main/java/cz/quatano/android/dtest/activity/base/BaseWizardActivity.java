/*
 * Runs a step-by-step wizard whose pages are the fragment class names a subclass returns, shown in
 * a ViewPager through a state adapter and an icon indicator, with Back and Next buttons. On each
 * page change the activity may bounce the pager back to a locked page, hides the keyboard, asks
 * every wizard fragment it finds to save its form fields (except on the first selection), notifies
 * the page's fragment, and switches Back/Next/Finish visibility for the first and last pages.
 * Fragments are looked up by tag using their class name.
 */
package cz.quatano.android.dtest.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.fragment.base.BaseWizardFragment;

/**
 * Page change events arrive through the icon indicator, which onCreate registers this activity on.
 */
public abstract class BaseWizardActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	public final static String TAG = "BaseWizardActivity";

	protected ViewPager pager;
	protected Button btnBack;
	protected Button btnNext;
    protected Button btnFinish;
	/**
	 * True until the first page selection passes the lock check; while true, form saving is
	 * skipped and attaching fragments triggers the selection of page 0.
	 */
	protected boolean firstFragmentSelected;

	protected MyPagerAdapter adapter;
	/**
	 * -1 means no lock; otherwise it is the highest page index the user may reach.
	 */
	private int cannotScrollOver = -1;

	/**
	 * Names of fragments used in this activity. String element is used for
	 * creating fragment and as its tag.
	 * 
	 * Order is important (First fragment in array -> first tab/page).
	 * 
	 * 
	 * @return Array containing FullyQualifiedName of fragments to be used in
	 *         tabs.
	 */
	protected abstract String[] getFragmentNames();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate because fragments attached during restore call
		// onAttachFragment, and onPageSelected returns early while pager is still null.
		firstFragmentSelected = true;
		super.onCreate(savedInstanceState);
		// The layout must contain pager, indicator, btnNext and btnBack; btnFinish is not looked
		// up here, so a subclass returning true from hasFinishButton must assign it.
		setContentView(getLayoutRes());

		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(this);
		pager.setAdapter(adapter);

		IconPageIndicator mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(this);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps the target, so on the last of three pages (index 2) a request
				// for 3 stays on 2.
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});

		Log.i(TAG, "OnCreated");
	}

	public void setCanScrollOver(boolean canScrollOver) {
		// false locks the current page as the furthest reachable one; for example, locking on page
		// 1 makes a later selection of page 2 bounce back to 1. true clears the lock.
		if (!canScrollOver)
			cannotScrollOver = pager.getCurrentItem();
		else
			cannotScrollOver = -1;
		Log.d(TAG, "setCanScrollOver" + cannotScrollOver);
	}

	public int getCurrentFragmentPosition() {
		return pager.getCurrentItem();
	}

	public int getFragmentPosition(String fragmentName) {
		// Linear search by exact name; returns -1 when the name is not listed.
		for (int i = 0; i < getFragmentNames().length; i++)
			if (getFragmentNames()[i].equals(fragmentName))
				return i;
		return -1;
	}

	public void selectFragment(int offset) {
		setPageSelected(getCurrentFragmentPosition() + offset);
	}

	public void selectFragment(String fragmentName, int offset) {
		// An unknown name counts as -1, so offset 1 selects page 0.
		setPageSelected(getFragmentPosition(fragmentName) + offset);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Workaround for Android issue 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void setPageSelected(int position) {
		pager.setCurrentItem(position);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.i(TAG, "onAttachFragment");
		// Replays the selection of page 0 until the first real selection clears
		// firstFragmentSelected.
		if (firstFragmentSelected)
			onPageSelected(0);
		super.onAttachFragment(fragment);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		// Guards against calls from onAttachFragment before onCreate has set the pager.
		if (pager == null)
			return;

		Log.d(TAG, "Position" + position + ", " + cannotScrollOver);
		// Moving past the locked page sends the pager back and skips the keyboard, saving and
		// button updates for the rejected page.
		if (cannotScrollOver != -1 && position > cannotScrollOver) {
			setPageSelected(cannotScrollOver); // back to previous
			onBounceBack(cannotScrollOver);
			return;
		}

		// Hide the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Saves the fields of every wizard fragment before the switch, except on the first
		// selection.
		if (!firstFragmentSelected)
			saveFragments();
		firstFragmentSelected = false;

		// The cast requires every listed fragment to extend BaseWizardFragment.
		BaseWizardFragment currentFragment = (BaseWizardFragment) getSupportFragmentManager().findFragmentByTag(
			getFragmentNames()[position]);

		// With no fragment under that tag, neither the fragment nor the buttons are updated.
		if (currentFragment == null) {
			return;
		}

		Log.v(TAG, "onPageSelected" + position);
		Log.v(TAG, currentFragment.getClass().getName());
		currentFragment.onPageSelected();
		if (this.btnBack == null)
			return;
		// First/Last Page
		if (position <= 0)
			btnBack.setVisibility(View.INVISIBLE);
		else
			btnBack.setVisibility(View.VISIBLE);

		// With four names, position 3 is the last page; Next becomes INVISIBLE, or GONE with
		// Finish shown when the wizard has a finish button.
		if (position >= adapter.getCount() - 1) {
			btnNext.setVisibility(View.INVISIBLE);
            if(hasFinishButton()) {
                btnNext.setVisibility(View.GONE);
                btnFinish.setVisibility(View.VISIBLE);
            }
		} else {
			btnNext.setVisibility(View.VISIBLE);
            if(hasFinishButton())
                btnFinish.setVisibility(View.GONE);
		}
	}

	/**
	 * Call onSaveFormFields() for all attached fragments
	 */
	protected void saveFragments() {
		for (String string : getFragmentNames()) {
			// Fragments that are not found are skipped, so only those present are asked to save.
			BaseWizardFragment fragment = (BaseWizardFragment) getSupportFragmentManager().findFragmentByTag(string);
			if (fragment != null) {
				Log.d(TAG, "Active Fragment: " + string);
				fragment.onSaveFormFields();
			}
		}
	}

    /**
     * Override if you need to provide animation on view.
     * @param position page the pager bounced back to
     */
    protected void onBounceBack (int position) {

    }

    /** True if this wizard contains this button */
    protected boolean hasFinishButton() {
        return false;
    }

	public class MyPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

		private final Context mContext;

		public MyPagerAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
		}

		@Override
		public int getCount() {
			// One page per fragment name.
			return BaseWizardActivity.this.getFragmentNames().length;
		}

		@Override
		public Fragment getItem(int position) {
			// Creates a new fragment from the class name at that position.
			Fragment fragment = Fragment.instantiate(mContext, BaseWizardActivity.this.getFragmentNames()[position]);
			BaseWizardActivity.this.getSupportFragmentManager().beginTransaction()
				.add(fragment, BaseWizardActivity.this.getFragmentNames()[position]);
			return fragment;
		}

		@Override
		public int getIconResId(int index) {
			// Every page uses the same indicator icon.
			return R.drawable.indicator_square;
		}
	}

	/**
	 * Override to use another layout; it must provide the ids that onCreate looks up.
	 */
	protected int getLayoutRes() {
		return R.layout.activity_wizard;
	}
}
