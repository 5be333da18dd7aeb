/*
 * Fetches one emulgator's detail by id through "getEmulgatorDetail" and stores it twice in the
 * database: as the detail record and as a plain Emulgator copy. getRequest sends the id and the
 * device language. onLoadFinished writes the id back into the result before it copies and saves.
 * It returns null when the download did not finish or produced no body.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.api.entity.Emulgator;
import cz.quatano.android.dtest.api.entity.EmulgatorDetail;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads single emulgator details from JSON received from the server.
 * 
 */
public class EmulgatorDetailLoader extends BaseDownloadLoader<EmulgatorDetail, EmulgatorDetail>
{
	public static final String TAG = EmulgatorDetailLoader.class.getSimpleName();

	private int id;

	public EmulgatorDetailLoader(Context context, int id)
	{
		super(context);
		this.id = id;
	}

	@Override
	protected EmulgatorDetail onLoadFinished(int resultCode, EmulgatorDetail result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
		{
			// The id is set before Emulgator.copy, so both saved rows carry the requested id.
			result.setId(id);

			// also save to database as Emulgator
			Emulgator emulgator = Emulgator.copy(result);

			DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
			result.save(dbHelper);
			emulgator.save(dbHelper);
			Log.i(TAG, "Emulgator ID" + result.getId());
			Log.i(TAG, "Emulgator alias" + result.getAlias());

			return result;
		}
		return null;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request request = new Request();
		request.locale = Locale.getDefault().getLanguage();
		request.id = id;
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected EmulgatorDetail getReturnType()
	{
		return new EmulgatorDetail();
	}

	@Override
	protected EmulgatorDetail getErrorResult()
	{
		return null;
	}

	@Override
	protected String getMethod()
	{
		return "getEmulgatorDetail";
	}

	/**
	 * getReturnType supplies an EmulgatorDetail, not this class.
	 */
	static public class Response
	{
		EmulgatorDetail emulgatorDetail;
	}

	static public class Request
	{
		String locale;
		int id;
	}

}
