/*
 * Shows the tests category list inside the search-capable host. The search action appears if that
 * fragment implements Searchable.
 */
package cz.quatano.android.dtest.activity;

import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.fragment.tests.CategoryList;

public class TestResults extends BaseSearchActivity {

    @Override
    protected String getFragmentName() {
        return CategoryList.class.getName();
    }
}
