package cz.quatano.android.dtest.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;

/**
 * Page tabs of a product detail, titled by the pager adapter's page titles and styled by the theme's
 * vpiTabPageIndicatorStyle. CustomScrollView takes its bottom edge as the top of the pages.
 */
public class CustomTabPageIndicator extends TabPageIndicator {

	public CustomTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
