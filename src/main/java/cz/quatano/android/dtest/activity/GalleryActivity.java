/*
 * Full-screen photo browser. Photo paths come from the EXTRA_PHOTOS list and the starting page
 * from EXTRA_SELECTED, and the layout is built in code as a ViewPager above a page counter on
 * black. MyPagerAdapter makes one GalleryFragment per path, and each fragment loads its image
 * through the activity's single, lazily created ImageLoader. Page changes update the counter, and
 * in landscape the action bar is hidden and the window goes full screen. The loader's cache is
 * trimmed on low memory and emptied when the activity is destroyed.
 */
package cz.quatano.android.dtest.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.quatano.android.dtest.activity.base.BaseActivity;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.tools.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * The fragment adapter places its pages into the container by id, so the pager needs an id
	 * before the adapter is set.
	 */
	public static final int		CONTENT_VIEW_ID	= 10101010;

	public static final String	EXTRA_SELECTED	= "selected";
	public static final String	EXTRA_PHOTOS	= "photos";

	protected ViewPager			pager;
	protected MyPagerAdapter	adapter;
	private TextView			indicator;
	private List<String>		photos;
	private ImageLoader			imageLoader;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// lanscape, fullscreen mode
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			getSupportActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// create parent layout
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		setContentView(layout);

		// home button
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		pager = new ViewPager(this);
		pager.setId(CONTENT_VIEW_ID);
		adapter = new MyPagerAdapter(this);
		pager.setAdapter(adapter);

		indicator = new TextView(this);
		indicator.setTextColor(getResources().getColor(android.R.color.white));
		indicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		// The selection is applied before the listener is registered, so onPageSelected does not
		// fire for it and the counter is set directly at the end. ViewPager clamps an out-of-range
		// index: 7 with five photos opens the last page.
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_SELECTED, 0));
		pager.setOnPageChangeListener(this);

		// add views
		layout.addView(pager);
		layout.addView(getIndicator());

		// background
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));

		setLayoutParams();
		setIndicator(pager.getCurrentItem());
	}

	protected View getIndicator() {
		return indicator;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// home button
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A weight of 1 with zero height lets the pager fill whatever height the indicator leaves,
	 * while the indicator keeps its natural size.
	 */
	protected void setLayoutParams() {
		// layout params
		pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		getIndicator().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
	}

	protected void setIndicator(int position) {
		// Positions are zero-based and the additions run left to right. Position 2 with five
		// photos therefore gives 3/5, not 21/5, and with no photos the start shows 1/0.
		indicator.setText(position + 1 + "/" + getPhotos().size());
	}

	public static class GalleryFragment extends BaseFragment {

		private String	path;

		public GalleryFragment() {
			// empty
		}

		@SuppressLint("ValidFragment")
		public GalleryFragment(String path) {
			// The path also goes into the arguments, so a fragment re-created through the empty
			// constructor can still find it through getPath.
			Bundle args = new Bundle();
			setArguments(args);
			getArguments().putString("photo", path);

			this.path = path;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// error loading image
			if (getPath() == null) {
				View view = super.onCreateView(inflater, container, savedInstanceState);
				view.setBackgroundColor(getResources().getColor(android.R.color.black));
				return view;
			}

			ImageView imageView = new ImageView(getActivity());
			((GalleryActivity) getActivity()).getImageLoader().loadImage(imageView, getPath());

			// background
			imageView.setBackgroundColor(getResources().getColor(android.R.color.black));

			return imageView;
		}

		protected String getPath() {
			// Falls back to the arguments when the field is empty, as after re-creation. With no
			// arguments the lookup throws, the exception is printed, and null is returned.
			if (path == null) {
				try {
					path = getArguments().getString("photo");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return path;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// nothing
	}

	@Override
	public void onPageSelected(int position) {
		setIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// nothing
	}

	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		public MyPagerAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new fragment for each position requested, and the path list decides both
			// its content and getCount.
			GalleryFragment fragment = new GalleryFragment(getPhotos().get(position));
			getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName() + position);
			return fragment;
		}

		@Override
		public int getCount() {
			return getPhotos().size();
		}
	}

	protected List<String> getPhotos() {
		// Read once from the Intent. A missing extra becomes an empty list, so the adapter reports
		// zero pages and the counter never meets null.
		if (photos == null) {
			photos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
		}
		if (photos == null) {
			// avoid null pointer exception
			photos = new ArrayList<String>();
		}
		return photos;
	}

	protected ImageLoader getImageLoader() {
		// A single loader is shared by every page fragment and created on first use.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(this);
		}
		return imageLoader;
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		// low memory, free image loader memory
		if (imageLoader != null) {
			imageLoader.onTrimMemory(level);
		}
		super.onTrimMemory(level);
	}

	@Override
	protected void onDestroy() {
		// Only a loader that was actually created is emptied.
		if (imageLoader != null) {
			imageLoader.evictAll();
		}
		super.onDestroy();
	}
}
