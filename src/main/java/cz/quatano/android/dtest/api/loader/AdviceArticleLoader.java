/*
 * Downloads the advice articles of one category through the getAdviceArticles call and stores them
 * in the local database. getRequest sends the language, the category id, the region and the
 * timestamp saved after the last successful store. BaseDownloadLoader parses the answer into
 * Response and passes it to onLoadFinished. There each article is tagged with the category and
 * saved inside one transaction, and the server's new timestamp is recorded only after every save
 * has gone through.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.AdviceArticle;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceArticleLoader extends BaseDownloadLoader<AdviceArticleLoader.Response, Boolean>
{
	public static final String TAG = "AdviceArticleLoader";

	/**
	 * Fixed at construction; used both in the request and as the category stored on each saved
	 * article.
	 */
	private int categoryId;

	public AdviceArticleLoader(int categoryId, Context context)
	{
		super(context);
		this.categoryId = categoryId;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request r = new Request();
		r.locale = Locale.getDefault().getLanguage();
		r.adviceCategoryId = categoryId;
		r.region = Properties.getRegion(getContext());
		// The key holds the category id, so each category keeps its own timestamp: category 7
		// reads and writes "AdviceArticleLoader7".
		r.lastupdate = Properties.getLastUpdate(TAG + categoryId, getContext()); 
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
				// An empty list returns false and leaves the stored timestamp unchanged; a missing
				// list throws here and is caught below, which also gives false.
				if(result.adviceArticles.size() == 0){
					return false;
				}
				return TransactionManager.callInTransaction(
						dbHelper.getConnectionSource(), new Callable<Boolean>()
						{

							@Override
							public Boolean call() throws Exception
							{
								for (AdviceArticle a : result.adviceArticles)
								{
									// The category set on each saved article is the one this
									// loader was created with, not a value from the answer.
									a.setCategoryId(categoryId);
									a.save(dbHelper);
								}
								// Reached only after every save succeeded; if one throws, the
								// transaction rolls back, this line is skipped and the next
								// request sends the old timestamp again.
								Properties.setLastUpdate(TAG + categoryId,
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
		// Reached when the database work threw.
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
		return "getAdviceArticles";
	}

	public static class Response
	{
		List<AdviceArticle> adviceArticles;
		long lastupdate;
	}

	public static class Request
	{
		int adviceCategoryId;
		String locale;
		String region;
		long lastupdate;
	}
}
