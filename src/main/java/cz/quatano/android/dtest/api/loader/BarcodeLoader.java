/*
 * Looks up a product by barcode through findProductsByBarCode and keeps the price and store
 * product id of its subcategory in the local database. The caller's Request carries the barcode
 * and the danger-only switch, and getRequest fills in language, region and platform on that same
 * object before sending. onLoadFinished writes the subcategory only for an ordinary product
 * answer, but hands the parsed Response back in every case, so the caller decides what to show. If
 * handling throws, the caller gets null.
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLoader extends BaseDownloadLoader<BarcodeLoader.Response, BarcodeLoader.Response>
{
    public static final String TAG = "BarcodeLoader";

	/**
	 * Owned by the caller and changed by getRequest on every load.
	 */
	private Request request;

	public BarcodeLoader(Context context, Request request)
	{
		super(context);
		this.request = request;
	}

    @Override
    protected JSONObject getRequest() throws JSONException
	{
		request.locale = Locale.getDefault().getLanguage();
		request.region = Properties.getRegion(getContext());
		request.platform = "android";
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(request));
    }

    @Override
    protected Response onLoadFinished(int resultCode, final Response result)
    {
        // resultCode is not checked; any parsed result goes on. Danger products and the server's
        // error answer skip the subcategory write but are still returned.
        if (result != null && !result.danger && !result.isError())
        {
			DatabaseHelper dbHeper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
			SubCategory subCategory = null;
			try
			{
				// A failed query is logged and then handled like a missing row.
				subCategory = dbHeper.getSubCategoryDao().queryForId(result.subcategoryId);
			}
			catch (SQLException e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
			// An unknown subcategory is built from the id and name in the answer; a known one
			// keeps its stored fields except the two set below.
			if(subCategory == null){
				subCategory = new SubCategory();
				subCategory.setId(result.subcategoryId);
				subCategory.setName(result.subcategoryName);
			}
			subCategory.setInAppPrice(result.inAppPrice);
			subCategory.setStoreProductId(result.storeProductId);
			// The save happens on the loader's worker thread, outside any transaction.
			subCategory.save(dbHeper);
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
        return "findProductsByBarCode";
    }

	public static class Request
	{
		String bar;
		String locale;
		String region;
		String platform;
		boolean dangerProductsOnly;

		public Request(String bar, boolean dangerProductsOnly)
		{
			this.bar = bar;
			this.dangerProductsOnly = dangerProductsOnly;
		}
	}

    /**
     * Extends BaseResponse so that an answer parsed from the server's error member shows up
     * through isError.
     */
    public static class Response extends BaseResponse
    {
        public int productId;
        public String categoryName;
        public int categoryId;
        public String subcategoryName;
        public int subcategoryId;
        public boolean danger;
		public String storeProductId;
		public Double inAppPrice;
    }
}
