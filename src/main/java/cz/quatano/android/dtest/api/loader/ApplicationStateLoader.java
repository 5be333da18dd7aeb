/*
 * Fetches the application state for the stored region, the platform and the app version code, and
 * copies the subscription prices and the update flag into Properties. BaseDownloadLoader runs this
 * loader in line, before any other loader's own request, while DTestApp.appStateLoaded is false.
 * onLoadFinished sets that flag, so after one successful answer the other loaders skip this step.
 * The result is the server's needsUpdate value, or false when the download failed.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.activity.base.BaseFragmentActivity;
import cz.quatano.android.dtest.fragment.settings.Update;
import cz.quatano.android.lib.downloader.DownloadResult;
import cz.quatano.android.lib.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationStateLoader extends BaseDownloadLoader<ApplicationStateLoader.Result, Boolean>
{
	public static final String TAG = "ApplicationStateLoader";

    public ApplicationStateLoader(Context context)
    {
        super(context);
    }

    @Override
    protected JSONObject getRequest() throws JSONException
    {
        Request r = new Request();
        r.region = Properties.getRegion(getContext());
        r.platform = "android";
		// The version code, an integer, not the version name.
		r.version = AppUtils.getVersionCode(getContext());
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(r));
    }

    @Override
    protected Boolean onLoadFinished(int resultCode, final Result result)
    {
        Log.d(TAG, "onLoadFinished" + resultCode);
        if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
        {
            Properties.setSubscriptionYear(getContext(), result.subscriptionYear);
            Properties.setSubscriptionMonth(getContext(), result.subscriptionMonth);
            Properties.setSubscriptionElectronicYear(getContext(), result.electronicSubscriptionYear);
            Properties.setSubscriptionReccuring(getContext(), result.subscriptionReccuring);
			// Read before it is overwritten, so the update screen opens only when the flag turns
			// from false to true and not on every later check while an update is still needed.
			boolean wasUpdateNeeded = Properties.isUpdateNeeded(getContext());
            Properties.setNeedsUpdate(getContext(), result.needsUpdate);
            Log.i(TAG, result.subscriptionYear + "");
			// Set only on a finished download with a parsed result; after a failure the next
			// loader runs this one again.
			DTestApp.appStateLoaded = true;
			// The loader's context is not an Activity, so the new task flag is needed to start an
			// activity from it.
			if(!wasUpdateNeeded && result.needsUpdate)
			getContext().startActivity(new Intent(getContext(), BaseFragmentActivity.class).putExtra("fragment", Update.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Returned even when the screen was not opened, so callers see the current flag.
			return result.needsUpdate;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected Boolean getErrorResult()
    {
        return false;
    }

    @Override
    protected Result getReturnType()
    {
        return new Result();
    }

    @Override
    protected String getMethod()
    {
        return "getAplicationState";
    }

    public static class Result
    {
        double subscriptionYear;
        double subscriptionMonth;
        double electronicSubscriptionYear;
        double subscriptionReccuring;
        boolean needsUpdate;
    }

    public static class Request
    {
        String region;
        String platform;
		int version;
    }
}
