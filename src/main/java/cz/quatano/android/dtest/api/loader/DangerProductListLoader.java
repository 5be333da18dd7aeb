/*
 * Fetches one page of danger products for a category from the server method "getDangerProducts"
 * and saves them in the local database. The constructor keeps the caller's Request. getRequest
 * adds the device language to it and serialises it with Gson. onLoadFinished writes the returned
 * items in one transaction, tagging each with the request's category id. A failed download, a null
 * body or any exception while saving gives null, the same value as getErrorResult.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads filtered list of {@link DangerProduct}s from the server and store it into database.
 * 
 */
public class DangerProductListLoader extends BaseDownloadLoader<DangerProductListLoader.Response, List<DangerProduct>>
{
	public static final String TAG = DangerProductListLoader.class.getSimpleName();

	private Request request;

	public DangerProductListLoader(Context context, Request request)
	{
		super(context);
		this.request = request;
		// Logs the page window, e.g. "Download request 20 - 10" for offset 20 and limit 10.
		Log.i(TAG, "Download request " + request.offset + " - " + request.limit);

	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		// Writes into the caller's Request, so the language is read when the request is built, not
		// when the loader is constructed.
		request.locale = Locale.getDefault().getLanguage();
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected List<DangerProduct> onLoadFinished(int resultCode, final Response result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
		{
			try
			{
				DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
				// An empty list skips the transaction but is still returned as an empty list, not
				// null.
				if (result.dangerProducts.size() > 0)
				{
					// We need to save it in one transaction (bulk)
					TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							for (DangerProduct item : result.dangerProducts)
							{
								// The category comes from the request, not from the server data,
								// so every saved item carries the id that was asked for.
								item.setCategoryId(request.dangerProductCategoryId);
								item.save(dbHelper);
							}
							return null;
						}
					});
				}
				return result.dangerProducts;
			}
			catch (Exception e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return null;
	}

	@Override
	protected Response getReturnType()
	{
		return new Response();
	}

	@Override
	protected List<DangerProduct> getErrorResult()
	{
		return null;
	}

	@Override
	protected String getMethod()
	{
		return "getDangerProducts";
	}

	/**
	 * Filled from the server's JSON; totalCount is not read anywhere in this loader.
	 */
	static public class Response
	{
		List<DangerProduct> dangerProducts;
		int totalCount;
	}

	static public class Request
	{
		String locale;
		int dangerProductCategoryId;

		int offset;
		int limit;
		int order;
		String searchString;

		public Request(int dangerProductCategoryId, int offset, int limit, int order, String searchString)
		{
			this.dangerProductCategoryId = dangerProductCategoryId;
			this.offset = offset;
			this.limit = limit;
			this.order = order;
			this.searchString = searchString;
		}
	}

}
