/*
 * Asks the server, through "paySMS", to charge the user by SMS to the given phone number. The
 * caller's Request is sent unchanged. onLoadFinished passes the Boolean result straight through
 * with no database work, whatever the result code.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;

import com.google.gson.Gson;

import cz.quatano.android.dtest.api.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests payment via SMS
 */
public class PaySMSLoader extends BaseDownloadLoader<Boolean, Boolean>
{
	public static final String TAG = PaySMSLoader.class.getSimpleName();

	private Request request;
	public PaySMSLoader(Context context, Request request)
	{
		super(context);
		this.request = request;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		return new JSONObject(new Gson().toJson(request));
	}

	@Override
	protected Boolean getErrorResult()
	{
		// Failures yield false.
		return false;
	}

	@Override
	protected Boolean getReturnType()
	{
		return Boolean.TRUE;
	}

	@Override
	protected String getMethod()
	{
		return "paySMS";
	}

	@Override
	protected Boolean onLoadFinished(int resultCode, Boolean result)
	{
		return result;
	}

	static public class Request
	{
		User user;
		String phone;

		public Request(User user, String phone)
		{
			this.user = user;
			this.phone = phone;
		}
	}
}
