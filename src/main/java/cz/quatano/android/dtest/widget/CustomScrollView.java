package cz.quatano.android.dtest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The outer scroll view of a product detail. Skeleton: the test-results issue fills it.
 */
public class CustomScrollView extends ScrollView {

	private CustomTabPageIndicator pageIndicator;
	private int transparentHeight;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageIndicator(CustomTabPageIndicator pageIndicator) {
		this.pageIndicator = pageIndicator;
	}

	public void setTransparentHeight(int transparentHeight) {
		this.transparentHeight = transparentHeight;
	}

	public void smScrollBy(int dx, int dy) {
		smoothScrollBy(dx, dy);
	}

	public void onTouchUp(MotionEvent ev) {
	}
}
