/*
 * Downloads the danger product categories through getDangerProductCategories and stores them
 * locally. getRequest sends the device language and the timestamp recorded after the last
 * successful store. onLoadFinished saves every category in one transaction and then records the
 * server's new timestamp; it returns true only when something was stored. A download that did not
 * finish, an empty or missing list, or a failing save all return false.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.DangerProductCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class DangerProductCategoryLoader extends BaseDownloadLoader<DangerProductCategoryLoader.Response, Boolean>
{
	public static final String TAG = "DangerProductCategoryLoader";

	public DangerProductCategoryLoader(Context context)
	{
		super(context);
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request r = new Request();
		r.locale = Locale.getDefault().getLanguage();
		// One timestamp per loader, keyed by its tag.
		r.lastupdate = Properties.getLastUpdate(TAG, getContext());
		Gson gson = new Gson();
		return new JSONObject(gson.toJson(r));
	}

	@Override
	protected Boolean onLoadFinished(int resultCode, final Response result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
		{
			try
			{
				final DatabaseHelper dbHelper = OpenHelperManager.getHelper(
						getContext(), DatabaseHelper.class);
				// Nothing to store returns false and keeps the old timestamp.
				if(result.dangerProductCategories.size() == 0){
					return false;
				}
				return TransactionManager.callInTransaction(
						dbHelper.getConnectionSource(), new Callable<Boolean>()
						{

							@Override
							public Boolean call() throws Exception
							{
								for (DangerProductCategory c : result.dangerProductCategories)
								{
									c.save(dbHelper);
								}
								// Skipped when any save throws, since the exception leaves the
								// callable before this line and the transaction rolls back.
								Properties.setLastUpdate(TAG,
										result.lastupdate,
										getContext());
								return true;
							}
						});
			}
			catch (Exception e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		else
		{

			return false;
		}
		// Reached when an exception was caught above.
		return false;
	}

	@Override
	protected Boolean getErrorResult()
	{
		return false;
	}

	@Override
	protected Response getReturnType()
	{
		return new Response();
	}

	@Override
	protected String getMethod()
	{
		return "getDangerProductCategories";
	}

	    public static class Response {
        List<DangerProductCategory> dangerProductCategories;
        long lastupdate;
	}

	public static class Request
	{
		String locale;
		long lastupdate;
	}
}
