/*
 * Reads one page of products for a subcategory from the local database, using the same Request
 * type as ProductListLoader. loadInBackground applies the request's offset, limit and sort order
 * to the Product query. It filters on subCategoryId, so it finds the rows ProductListLoader saved
 * under that id. The search string is not used. An SQLException gives null.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads Product list from the database.
 *
 * List is filtered by subcategory and sorted by product order.
 */
public class ProductListDBLoader extends AsyncTaskLoader<List<Product>>
{

	public static final String TAG = ProductListDBLoader.class.getSimpleName();

	private ProductListLoader.Request request;

	public ProductListDBLoader(Context context, ProductListLoader.Request request)
	{
		super(context);
		this.request = request;
		Log.i(TAG, "Database request " + request.offset + " - " + request.limit);
	}

	@Override
	public List<Product> loadInBackground()
	{
		try
		{
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);

			// Build the query and set order of data. Filter by category
			QueryBuilder<Product, Integer> qb = dbHelper.getProductDao().queryBuilder()
					.offset(request.offset)
					.limit(request.limit)
					.orderByRaw(Product.getOrderByString(request.order));
			
			// The column name must match the field that ProductListLoader fills through
			// setSubCategoryId, or this filter returns no rows.
			return qb.where().
					eq("subCategoryId", request.subcategoryId)
					.query();
		}
		catch (SQLException e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

}
