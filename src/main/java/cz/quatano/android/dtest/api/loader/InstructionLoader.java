/*
 * Brings a category's instructions up to date with the server using a stored last-update stamp.
 * getRequest sends the stamp saved under the key TAG + categoryId. The server answers with either
 * no instructions, meaning nothing changed, or new instructions with a fresh stamp. onLoadFinished
 * saves those instructions and the new stamp together and returns true only when new data was
 * stored; no change, a failed download or an exception all give false.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.Instruction;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads Instructions from the server and store it into database.
 */
public class InstructionLoader extends BaseDownloadLoader<InstructionLoader.Response, Boolean>
{
	public static final String TAG = InstructionLoader.class.getSimpleName();

	private int categoryId;

	public InstructionLoader(int categoryId, Context context)
	{
		super(context);
		this.categoryId = categoryId;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request request = new Request();
		request.locale = Locale.getDefault().getLanguage();
		request.categoryId = categoryId;

		// use lastupdate to decide if load new data
		request.lastupdate = Properties.getLastUpdate(TAG + categoryId, getContext());
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected Boolean onLoadFinished(int resultCode, final Response result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
		{
			try
			{
				final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);

				// if there is no result this means that data are up-to-date and no need to parse them
				if (result.instructions == null || result.instructions.size() == 0)
				{
					return false;
				}

				TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
						new Callable<Boolean>()
						{
					@Override
					public Boolean call() throws Exception
					{
						// store new data
						for (Instruction item : result.instructions)
						{
							item.setCategoryId(categoryId);
							item.save(dbHelper);
						}
						// store lastupdate and set flag to true (both must happen in transaction)
						Properties.setLastUpdate(TAG + categoryId, result.lastupdate, getContext());
						return true;
					}
						});
				
				return true;
			}
			catch (Exception e)
			{
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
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
		return "getInstruction";
	}

	static public class Response
	{
		long lastupdate;
		List<Instruction> instructions;
	}

	static public class Request
	{
		String locale;

		long lastupdate;
		int categoryId;
	}
}
