/*
 * Logs the user in through "loginUser" and saves any receipts the server returns. getRequest wraps
 * the User in a Request. onLoadFinished returns the parsed Response in every case, so callers
 * check isError themselves. Receipts are written in one transaction, and only for a non-null
 * response without an error. ProductListLoader runs this loader synchronously to refresh receipts
 * after one is rejected. A database failure is logged and leaves the returned Response unchanged.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.api.entity.User;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login user to the server
 * 
 * Receive Receipt and store it into Database.
 */
public class LoginLoader extends BaseDownloadLoader<LoginLoader.Response, LoginLoader.Response>
{
	public static final String TAG = LoginLoader.class.getSimpleName();

	private User user;
	public LoginLoader(Context context, User user)
	{
		super(context);
		this.user = user;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		Request request = new Request();
		request.user = user;
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected Response onLoadFinished(int resultCode, final Response result)
	{
		Log.d(TAG, "onLoadFinished" + resultCode);
		// A null body or a server-reported error returns early with no database work; a null body
		// is passed through as null.
		if (result == null || result.isError())
		{
			if(result != null)
			{
				Log.e(TAG, "" + result.message);
			}
			return result;
		}
		final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
		try
		{
			// if there are receipts
			if(!result.receipt.isEmpty())
			{
				//store it to database
				TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                    // All receipts are saved in one transaction, so either every receipt is stored
                    // or, if one save throws, none are.
                    public Void call() throws Exception {
                        for(Receipt item : result.receipt)
                        {
                        	item.save(dbHelper);
                        }
                        return null;
                    }
                });
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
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
		return "loginUser";
	}

	/**
	 * The error state and message come from BaseResponse.
	 */
	static public class Response extends BaseResponse
	{
		public List<Receipt> receipt;
	}

	static public class Request
	{
		User user;
	}
}
