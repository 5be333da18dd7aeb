/*
 * Shows one product's detail screen and loads that product from the database before its fragment
 * is added. The base activity calls instantiateFragment with the class named by getFragmentName.
 * This override casts the new fragment, looks up the product by the intent's "id" extra and passes
 * it to the fragment.
 */
package cz.quatano.android.dtest.activity;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;

import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.tests.ProductDetailFragment;

import java.sql.SQLException;

public class ProductDetailActivity extends BaseFragmentActivity {

    public static final String TAG = "ProductDetailActivity";

    @Override
    protected String getFragmentName() {
        return ProductDetailFragment.class.getName();
    }

    @Override
    protected Fragment instantiateFragment(String fragmentName) {
        // The cast holds because getFragmentName names ProductDetailFragment, and the base
        // implementation instantiates the class it is given.
        ProductDetailFragment fragment = (ProductDetailFragment) super.instantiateFragment(fragmentName);
        try {
            // If the intent has no "id" extra, the lookup uses -1. On SQLException the error is
            // only logged, and the fragment is returned without setProduct having been called.
            fragment.setProduct(getHelper().getProductDao()
                    .queryForId(getIntent().getIntExtra("id", -1)));
        } catch (SQLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up in the action bar finishes this activity directly, instead of going through the
        // back-press handling of the base class.
        case android.R.id.home :
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
