/*
 * Reads one page of danger products of one category from the local database, with no network call,
 * using the offset, limit, order and category id of a DangerProductListLoader.Request.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class DangerProductListDBLoader extends AsyncTaskLoader<List<DangerProduct>>
{
	public static final String TAG = "DangerProductListDBLoader";

	private DangerProductListLoader.Request request;

	public DangerProductListDBLoader(Context context, DangerProductListLoader.Request request)
	{
		super(context);
		this.request = request;
		Log.i(TAG, "Database request " + request.offset + " - " + request.limit);
	}

	@Override
	public List<DangerProduct> loadInBackground()
	{
		try
		{
			// With offset 20 and limit 20 this returns rows 21 to 40 of the category;
			// Product.getOrderByString turns the order value into the raw ORDER BY text.
			return OpenHelperManager.getHelper(getContext(), DatabaseHelper.class).getDangerProductDao()
					.queryBuilder().offset(request.offset)
					.limit(request.limit).orderByRaw(Product.getOrderByString(request.order)).
							where().eq("categoryId", request.dangerProductCategoryId).query();
		}
		catch (SQLException e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// A failed query gives null, not an empty list.
		return null;

	}
}
