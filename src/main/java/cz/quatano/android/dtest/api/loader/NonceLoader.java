/*
 * Requests a purchase nonce for a subcategory through "getNonce" and records the price and store
 * product id from the reply on the local SubCategory row. getRequest sends the category id with
 * the stored region. onLoadFinished updates or creates that row, then returns the Response
 * unchanged. Unlike the other loaders it checks only that a body exists, not the result code. An
 * SQLException is logged and the Response is still returned.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads nonce from the server
 * 
 * Also stores inAppPrice and storeProductId into SubCategory.
 */
public class NonceLoader extends BaseDownloadLoader<NonceLoader.Response, NonceLoader.Response>
{
	public static final String TAG = NonceLoader.class.getSimpleName();

	private int categoryId;

	public NonceLoader(Context context, int categoryId)
	{
		super(context);
		this.categoryId = categoryId;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request request = new Request();
		request.categoryId = categoryId;
		request.region = Properties.getRegion(getContext());
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected Response onLoadFinished(int resultCode, Response result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		if (result != null)
		{
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
			try
			{
				// set inAppPrice and storeProductId to SubCategory
				SubCategory subCategory = dbHelper.getSubCategoryDao().queryForId(categoryId);
				// When no local row exists yet, a bare SubCategory holding only the id is created,
				// so the price and product id are still stored.
				if(subCategory == null)
				{
					// if SubCategory was not found, create it
					subCategory = new SubCategory();
					subCategory.setId(categoryId);
				}
				
				subCategory.setInAppPrice(result.inAppPrice);
				subCategory.setStoreProductId(result.storeProductId);
				subCategory.save(dbHelper);
			}
			catch (SQLException e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return result;
	}

	@Override
	protected Response getReturnType()
	{
		return new Response();
	}

	@Override
	protected Response getErrorResult()
	{
		return null;
	}

	@Override
	protected String getMethod()
	{
		return "getNonce";
	}

	/**
	 * The nonce is handed back to the caller and is not stored.
	 */
	static public class Response
	{
		public Long nonce;
		public Double inAppPrice;
		public String storeProductId;
	}

	static public class Request
	{
		String region;
		int categoryId;
	}
}
