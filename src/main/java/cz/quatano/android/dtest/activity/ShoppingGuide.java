/*
 * Shows the guide's category list fragment in the base fragment container, whatever fragment name
 * the intent carries.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.guide.CategoryList;

public class ShoppingGuide extends BaseFragmentActivity {

    @Override
    protected String getFragmentName() {
        return CategoryList.class.getName();
    }

}
