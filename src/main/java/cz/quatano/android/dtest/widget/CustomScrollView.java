package cz.quatano.android.dtest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The outer scroll view of a product detail. Its child starts with a transparent spacer as high as
 * the header lying under it, then the page tabs and the pages. Scrolling by up to that height slides
 * the tabs and pages over the header; at the end the tabs sit at the top.
 * <p>
 * A gesture that starts on the pages is left to them: PageScrollView and PageListView scroll
 * themselves and hand over to this view (smScrollBy, smoothScrollBy, fling, onTouchUp) when they
 * cannot go further. A gesture that starts on the header or on the tabs scrolls this view directly.
 */
public class CustomScrollView extends ScrollView {

	private CustomTabPageIndicator pageIndicator;
	private int transparentHeight;
	/**
	 * Whether the current gesture started below the tabs, on the pages.
	 */
	private boolean touchOnPages;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The tabs: the pages begin at their bottom edge.
	 */
	public void setPageIndicator(CustomTabPageIndicator pageIndicator) {
		this.pageIndicator = pageIndicator;
	}

	/**
	 * The height of the header, and so the scroll position at which the tabs reach the top.
	 */
	public void setTransparentHeight(int transparentHeight) {
		this.transparentHeight = transparentHeight;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchOnPages = pageIndicator != null && ev.getY() + getScrollY() >= pageIndicator.getBottom();
		}
		return !touchOnPages && super.onInterceptTouchEvent(ev);
	}

	/**
	 * Scrolls at once by the given distance, following a finger whose drag a page handed over.
	 */
	public void smScrollBy(int dx, int dy) {
		scrollBy(dx, dy);
	}

	/**
	 * The end of a gesture that a page handed over: a header left partly covered is either shown
	 * whole or covered whole, whichever is nearer. A fling that follows takes over from this.
	 */
	public void onTouchUp(MotionEvent ev) {
		int y = getScrollY();
		if (y > 0 && y < transparentHeight) {
			smoothScrollTo(0, y < transparentHeight / 2 ? 0 : transparentHeight);
		}
	}
}
