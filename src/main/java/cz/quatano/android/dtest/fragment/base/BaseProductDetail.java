/*
 * Abstract product detail screen. A shared layout holds a main image, a title, a subclass-specific
 * description block, and a ViewPager of tabbed pages inside a custom scroll view. Subclasses
 * supply the data through the abstract getters and report readiness with isDataLoaded. fillData
 * does nothing until that is true; then it fills the views, shows them and, after layout, sizes
 * the pager and a transparent spacer from measured heights. The instance is retained across
 * configuration changes, and the name of a back-stack entry to return to is kept in the arguments.
 */
package cz.quatano.android.dtest.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.GalleryActivity;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.dtest.widget.CustomScrollView;
import cz.quatano.android.dtest.widget.CustomTabPageIndicator;
import cz.quatano.android.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProductDetail extends BaseFragment {

	public static final String TAG = "BaseProductDetail";

	private String fragmentUp;

	protected CustomScrollView scrollview;
	protected CustomTabPageIndicator mPageIndicator;

	protected View offline;
	protected ProgressBar progressBar;

	private MyPagerAdapter mPagerAdapter;

	private TextView title;
	private ImageView image;
	private View content;
	private TextView imageCount;

	private List<Page> pages;
	protected ImageLoader imageLoader;

	protected ViewPager mViewPager;
	private View transparent;
	private View viewpagerWrapper;
	private boolean canPropagateTouchEvents = true;
	
	public void setFragmentUpName(String name) {
		fragmentUp = name;
		// The name is kept in the arguments bundle as well, so it survives re-creation of the
		// fragment.
		getArguments().putString("fragmentUp", fragmentUp);
	}

	protected String getFragmentUpName() {
		// After re-creation the field is null, and the name is read back from the arguments.
		if (fragmentUp == null) {
			fragmentUp = getArguments().getString("fragmentUp");
		}
		return fragmentUp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getName());
		// Keeps this instance, and its loaded pages, across configuration changes of the activity.
		setRetainInstance(true);

		imageLoader = this.getImageLoader();

		// Starts empty so the adapter reports zero pages until fillData supplies them.
		pages = new ArrayList<Page>();

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views exist by now, since onCreateView runs before this, so data that is already
		// loaded is shown at once.
		fillData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Log.i(TAG, "onHomePressed" + getFragmentUpName());
			// With an up target, the back stack is popped down to and including that named entry.
			// Otherwise onBackPressed is called, which subclasses may override.
			if (getFragmentUpName() != null) {
				getFragmentManager().popBackStack(getFragmentUpName(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				this.onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.activity_product_detail, null);

		ViewGroup childParent = (ViewGroup) view.findViewById(R.id.descContainer);
		// The subclass layout is inflated directly into the description container.
		inflater.inflate(getLayoutId(), childParent);

		mPagerAdapter = new MyPagerAdapter();

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);

		mPageIndicator = (CustomTabPageIndicator) view
				.findViewById(R.id.indicator);
		mPageIndicator.setViewPager(mViewPager);

		title = (TextView) view.findViewById(R.id.title);

		image = (ImageView) view.findViewById(R.id.image);
		imageCount = (TextView) view.findViewById(R.id.imageCount);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		offline = view.findViewById(R.id.offline);

		scrollview = (CustomScrollView) view.findViewById(R.id.scrollview);
		content = view.findViewById(R.id.content);

		transparent = view.findViewById(R.id.transparent);
		viewpagerWrapper = view.findViewById(R.id.viewpagerWrapper);
		// Content and scroll view stay hidden until fillData has data; the progress bar shows
		// meanwhile.
		content.setVisibility(View.GONE);
		scrollview.setVisibility(View.GONE);

		return view;
	}

	protected void hanldeScrolling() {

		// The height left under the page indicator: e.g. a 1200 px scroll view with a 100 px
		// indicator gives 1100 px to both the pager wrapper and the pager.
		int screenHeight = scrollview.getHeight() - mPageIndicator.getHeight();
		Log.d(TAG, "height: " + screenHeight);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, screenHeight);
		viewpagerWrapper.setLayoutParams(params);
		setTransparentViewHeight();
		setPagerHeight();
		scrollview.setPageIndicator(mPageIndicator);
		scrollview.setVerticalScrollBarEnabled(false);
		scrollview.setHorizontalScrollBarEnabled(false);
		// Touches on the scroll view are mirrored to the content unless the gesture began on the
		// page indicator. Returning false lets the scroll view still handle them itself.
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (canPropagateTouchEvents) {
					content.dispatchTouchEvent(event);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					Log.d(TAG, "scrollview action UP");
					// An UP ends the gesture, so the next gesture is forwarded again.
					canPropagateTouchEvents = true;
				}
				return false;
			}
		});
		mPageIndicator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "mPageIndicator action DOWN");
					// A gesture that starts on the indicator is not forwarded to the content until
					// its UP reaches the scroll view.
					canPropagateTouchEvents = false;
				}
				return false;
			}
		});
	}

	protected void setTransparentViewHeight() {
		// The transparent spacer takes the content's measured height, and the scroll view is given
		// the same height. This must run after layout, or the height read is zero.
		Log.i(TAG, "Transparent height set" + content.getHeight());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, content.getHeight());
		transparent.setLayoutParams(params);
		scrollview.setTransparentHeight(content.getHeight());
	}

	private void setPagerHeight() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mViewPager
				.getLayoutParams();
		layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		int screenHeight = scrollview.getHeight() - mPageIndicator.getHeight();
		layoutParams.height = screenHeight;
		Log.d(TAG, "pager height = " + layoutParams.height);
		Log.d(TAG, "scrollview.getScrollY() = " + scrollview.getScrollY());
		Log.d(TAG, "transparent.getHeight() = " + transparent.getHeight());
		Log.d(TAG, "scrollview.getHeight() = " + scrollview.getHeight());
		mViewPager.setLayoutParams(layoutParams);
	}

	protected void fillData() {
		// A subclass can call this again once its data arrives. Until then nothing is filled and
		// the progress bar stays.
		if (!isDataLoaded()) {
			return;
		}

		setTitle(getName());
		fillIfNotNull(title, getName());
		fillDescContainer();

		if (getImages() != null && getImages().size() > 0) {
			// Image paths are relative and get the site address prefixed. Only the first image is
			// shown, while a tap opens the gallery with all of them.
			imageLoader.loadImage(image, "https://www.site.example"
					+ getImages().get(0));
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ArrayList<String> photos = new ArrayList<String>();
						for (String url : getImages()) {
							photos.add("https://www.site.example" + url);
						}
						startActivity(new Intent(getActivity(),
								GalleryActivity.class).putStringArrayListExtra(
								"photos", photos));
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
				}
			});
		}

		if (getImages() != null && getImages().size() > 1) {
			// The count is shown only for more than one image: e.g. three images give "3", and a
			// single image gives an empty label.
			imageCount.setText("" + getImages().size());
		} else {
			imageCount.setText("");
		}

		this.pages = getPages();
		mPagerAdapter.notifyDataSetChanged();
		mPageIndicator.notifyDataSetChanged();

		progressBar.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		scrollview.setVisibility(View.VISIBLE);
		// Posted so that the sizes are computed after the now visible views have been laid out and
		// have real heights.
		scrollview.post(new Runnable() {
			@Override
			public void run() {
				hanldeScrolling();
			}
		});
	}

	/**
	 * A load that ended without a detail, while none is stored: the offline view replaces the
	 * progress bar, and online it tells of a connection error instead.
	 */
	protected void showLoadFailed() {
		if (Utils.isInternetAvailable(getActivity())) {
			((TextView) offline).setText(R.string.connection_error);
		}
		progressBar.setVisibility(View.GONE);
		offline.setVisibility(View.VISIBLE);
	}

	protected abstract int getLayoutId();

	protected abstract void fillDescContainer();

	protected abstract boolean isDataLoaded();

	protected abstract List<Page> getPages();

	protected abstract ImageLoader getImageLoader();

	protected abstract List<String> getImages();

	protected abstract String getName();

	public static class Page {
		public String title;
		public View view;
	}

	/**
	 * Each page object is the Page's own view, added to and removed from the pager container.
	 * isViewFromObject relies on instantiateItem returning that view.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Page page = pages.get(position % pages.size());
			container.addView(page.view);
			return page.view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tab titles are shown upper-cased, so each Page needs a non-null title.
			return pages.get(position % pages.size()).title.toUpperCase();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
