/*
 * Downloads the list of advice categories through getAdviceCategories and stores it in the local
 * database. getRequest sends the device language and the timestamp recorded after the last
 * successful store. When the download finished with a parsed answer, onLoadFinished saves every
 * category in one transaction and then records the server's new timestamp. The result is true only
 * when something was stored.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.AdviceCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceCategoryLoader extends
		BaseDownloadLoader<AdviceCategoryLoader.Response, Boolean>
{
	public static final String TAG = "AdviceCategoryLoader";

	public AdviceCategoryLoader(Context context)
	{
		super(context);
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request r = new Request();
		r.locale = Locale.getDefault().getLanguage();
		// The key is the tag alone, so a single timestamp covers the whole category list.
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
				// No categories means false and no change to the timestamp; a missing list throws
				// and ends in the catch below, also giving false.
				if(result.adviceCategories.size() == 0){
					return false;
				}
				return TransactionManager.callInTransaction(
						dbHelper.getConnectionSource(), new Callable<Boolean>()
						{

							@Override
							public Boolean call() throws Exception
							{
								for (AdviceCategory cat : result.adviceCategories)
								{
									cat.save(dbHelper);
								}
								// Runs only when all saves completed; a failing save rolls the
								// transaction back before this line, so the old timestamp is sent
								// next time.
								Properties.setLastUpdate(TAG, result.lastupdate,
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
		return "getAdviceCategories";
	}

	public static class Response
	{
		List<AdviceCategory> adviceCategories;
		long lastupdate;
	}

	public static class Request
	{
		String locale;
		long lastupdate;
	}
}
