package cz.quatano.android.dtest.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;

/**
 * Page tabs of a product detail. Skeleton: the test-results issue fills it.
 */
public class CustomTabPageIndicator extends TabPageIndicator {

	public CustomTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
