/*
 * Parses one purchase JSON string in the constructor and keeps the raw string and its signature
 * next to the SKU, developer payload and token read from it; the getters only return these fields.
 * A key absent from the JSON yields an empty string rather than null, and malformed JSON makes the
 * constructor throw JSONException.
 */
package cz.quatano.android.dtest.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mDeveloperPayload;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
