/*
 * Opens a product detail screen for a scanned barcode, choosing between a danger-product fragment
 * and a test-product fragment from the intent extras. onCreate reads the product id, category id
 * and danger flag into fields, and the fragment hooks later build a product from them. For test
 * products the fragment also depends on the stored subcategory's availability. If that lookup
 * fails or reports -1, the screen falls back to ProductDetailNotPaid.
 */
package cz.quatano.android.dtest.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.fragment.base.BaseFragment;
import cz.quatano.android.dtest.fragment.dangerproducts.ProductDetailFragment;
import cz.quatano.android.dtest.fragment.tests.ProductDetailNotPaid;

public class BarcodeResultActivity extends BaseFragmentActivity {

	public static final String TAG = "BarcodeResultActivity";

	public static final String EXTRA_DANGER = "danger";

	public static final String EXTRA_ID = "id";

	public static final String EXTRA_CATEGORY_ID = "catId";

	// data
	private int id, categoryId;

	private boolean isDangerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All three extras are read before super.onCreate, so the fields are already set for any
		// base-class work done during creation; -1 marks a missing id or category.
		id = getIntent().getIntExtra(EXTRA_ID, -1);
		categoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, -1);
		isDangerFragment = getIntent().getBooleanExtra(EXTRA_DANGER, false);
		super.onCreate(savedInstanceState);
		// finish() runs after super.onCreate, so the base class still completes its setup once
		// even for a missing id.
		if (id == -1)
			finish();
	}

	@Override
	protected String getFragmentName() {
		// Two classes share the simple name ProductDetailFragment, so the test one is fully
		// qualified; instantiateFragment tells them apart by this class name.
		return isDangerFragment ? ProductDetailFragment.class.getName() : cz.quatano.android.dtest.fragment.tests.ProductDetailFragment.class.getName();
	}

	@Override
	protected Fragment instantiateFragment(String fragmentName) {
		Log.d(TAG, fragmentName);
		if (fragmentName.equals(ProductDetailFragment.class.getName())) {
			// danger product
			DangerProduct product = new DangerProduct();
			product.setId(id);
			product.setName(getString(R.string.barcode_result));
			product.setCategoryId(categoryId);
			return new ProductDetailFragment().setDangerProduct(product);
		} else {
			// test product
			Product product = new Product();
			product.setId(id);
			product.setName(getString(R.string.barcode_result));
			product.setSubCategoryId(categoryId);
			// f stays null when the subcategory lookup throws or availability is -1, which selects
			// the not-paid fragment below.
			BaseFragment f = null;
			try {
				// Any exception from the query or from the subcategory calls is caught below and
				// only logged.
				SubCategory subCategory = getHelper().getSubCategoryDao().queryForId(categoryId);
				Log.d(TAG, "Subcategory ID " + subCategory.getName());
				Log.d(TAG, "Subcategory Price " + subCategory.getInAppPrice());
				Log.d(TAG, "Subcategory ProductID " + subCategory.getStoreProductId());
				// An availability of -1 means the test detail is not shown.
				if (subCategory.getAvailability(getHelper()) != -1) {
					f = new cz.quatano.android.dtest.fragment.tests.ProductDetailFragment().setProduct(product);
				} 
			} catch (Exception e) { Log.e(TAG, Log.getStackTraceString(e)); }
			return f != null ? f : new ProductDetailNotPaid().setProduct(product);
		}
	}

}
