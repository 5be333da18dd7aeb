/*
 * Shows the not-paid product detail fragment and fills it with a product loaded from the database.
 * The lookup uses the "id" intent extra, in the same way as the paid product detail screen.
 */
package cz.quatano.android.dtest.activity;

import android.support.v4.app.Fragment;
import android.util.Log;

import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.tests.ProductDetailNotPaid;

import java.sql.SQLException;

public class ProductNotPaidDetailActivity extends BaseFragmentActivity {

    public static final String TAG = "ProductNotPaidDetailActivity";

    @Override
    protected String getFragmentName() {
        return ProductDetailNotPaid.class.getName();
    }

    @Override
    protected Fragment instantiateFragment(String fragmentName) {
        ProductDetailNotPaid fragment = (ProductDetailNotPaid) super.instantiateFragment(fragmentName);
        try {
            // A missing "id" extra falls back to -1. A SQLException is logged, and the fragment is
            // still added without a product set.
            fragment.setProduct(getHelper().getProductDao()
                    .queryForId(getIntent().getIntExtra("id", -1)));
        } catch (SQLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return fragment;
    }
}
