package cz.quatano.android.dtest.iap;

/**
 * One purchase as Google Play reports it. Skeleton: the purchases issue fills it.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mDeveloperPayload;

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
