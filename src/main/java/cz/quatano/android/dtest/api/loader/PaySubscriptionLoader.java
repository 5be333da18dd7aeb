/*
 * Fetches a payment URL for a subscription through "payYear" for the given user, phone and
 * duration type. getRequest adds the stored region to the caller's Request just before serialising
 * it. onLoadFinished returns the parsed Response untouched, so the caller checks its state before
 * using url.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;

import com.google.gson.Gson;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads URL for subscription payment
 */
public class PaySubscriptionLoader extends BaseDownloadLoader<PaySubscriptionLoader.Response, PaySubscriptionLoader.Response>
{
	public static final String TAG = "PayYearLoader";

	private Request request;
	public PaySubscriptionLoader(Context context, Request request)
	{
		super(context);
		this.request = request;
	}

	@Override
	protected JSONObject getRequest() throws JSONException
	{
		request.region = Properties.getRegion(getContext());
		return new JSONObject(new Gson().toJson(request));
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
		return "payYear";
	}

	@Override
	protected Response onLoadFinished(int resultCode, Response result)
	{
		return result;
	}

	static public class Response extends BaseResponse
	{
		public String url;
	}

	static public class Request
	{
		User user;
		String phone;
		int durationType;
		String region;
		/**
		 * The constructor never sets creditCardType, so Gson sends 0 unless it is assigned
		 * directly.
		 */
		int creditCardType;

		public Request(User user, String phone, int durationType)
		{
			this.user = user;
			this.durationType = durationType;
			this.phone = phone;
		}
	}
}
