/*
 * Search-enabled screen that shows the danger-product category list and supplies the hint text for
 * the danger-product search field.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.fragment.dangerproducts.CategoryList;

public class DangerProducts extends BaseSearchActivity {
	
	public static final String TAG = "DangerProducts";

	@Override
	protected String getFragmentName() {
		return CategoryList.class.getName();
	}

	@Override
	protected String getSearchHint() {
		return getString(R.string.search_danger_products);
	}
	
}
