/*
 * Shared engine for loaders that make one JSON call and turn the answer into a typed result.
 * loadInBackground runs on the loader's worker thread: it first loads the application state if
 * that hasn't happened yet, builds the call from the subclass's getRequest and getMethod, hands it
 * to the Downloader and blocks until onDownloadFinished stores the DownloadResult and interrupts
 * the thread. handleDownloadFinished then parses the first element of the answer with the class of
 * getReturnType and passes result code and object to onLoadFinished. A throwable during that
 * handling becomes getErrorResult instead.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.lib.downloader.DownloadListener;
import cz.quatano.android.lib.downloader.DownloadRequest;
import cz.quatano.android.lib.downloader.DownloadResult;
import cz.quatano.android.lib.downloader.Downloader;
import cz.quatano.android.lib.downloader.JsonRequest;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseDownloadLoader to be used by all downloads.
 *
 * @param <T> - Return type of JSON.
 * @param <U> - Return type wanted
 */
public abstract class BaseDownloadLoader<T, U> extends AsyncTaskLoader<U> implements DownloadListener
{
    protected static final int INVALID_RECEIPT_CODE = -1;

    private static final String TAG = "BaseDownloadLoader";

    private Downloader downloader;

    /**
     * Written by the download callback and read by the waiting worker thread.
     */
    private boolean isFinished = false;
    /**
     * The thread to interrupt when the download completes; captured at the start of every load.
     */
    private Thread workThread;
	private DownloadResult result;
    private JSONObject request;

    public BaseDownloadLoader(Context context)
    {
        super(context);
        downloader = new Downloader(context);
        Log.d(TAG, hashCode() + "Creating new BaseDownloadLoader");

    }

    @Override
    public U loadInBackground()
    {
        // Stored before the download starts, because the callback may fire as soon as
        // downloadForced is called.
        workThread = Thread.currentThread();
        // A reload runs on the same instance: it waits for its own download, not the last one.
        isFinished = false;
		loadPendingRequests();

        try
        {
            request = getRequest();
        }
        catch (JSONException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            // A request that cannot be built is sent as an empty object instead of ending the
            // load.
            request = new JSONObject();
        }
        Log.v(TAG, request.toString());

        // getDownloadId reads the request field, so the request must be built first; its JSON text
        // also serves as the download id.
        JsonRequest jr = new JsonRequest("https://www.testing-portal.example/api/mobilni/",
                new ByteArrayOutputStream(), getDownloadId());

        jr.addCall(new JsonRequest.JsonCall(getMethod(), request));
        downloader.downloadForced(jr, this);

        // onDownloadFinished wakes this thread by interrupting it
        while (!isFinished)
        {
            try
            {
                synchronized (this)
                {
                    // The thread sleeps until interrupted; the exception is expected, and the loop
                    // re-checks the flag so that only a finished download ends the wait.
                    wait();
                }
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "interrupted");
            }
        }
        try
        {
            // This also covers exceptions thrown by a subclass's onLoadFinished.
            return handleDownloadFinished(result);
        }
        catch (Throwable e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            return getErrorResult();
        }
    }

	private void loadPendingRequests()
	{
		// Runs the state loader synchronously on this thread, so its call completes before this
		// loader's own; the state loader itself is excluded so it does not start itself again.
		if (!(this instanceof ApplicationStateLoader) && !DTestApp.appStateLoaded)
		{
			new ApplicationStateLoader(getContext()).loadInBackground();
		}
	}

	@Override
    protected void onReset()
    {
        try
        {
            // Exceptions from cancelling are ignored so the reset still reaches super.onReset.
            downloader.cancelDownloads();
        }
        catch (Exception e)
        {

        }
        Log.w(TAG, hashCode() + "onReset");
        super.onReset();
    }

    protected String getDownloadId()
    {
        return request.toString();
    }

    protected U handleDownloadFinished(DownloadResult result)
    {
        Log.d(TAG, hashCode() + "handleDownloadFinished");
        Gson gson;
        // The progress value serves as the result code; only DOWNLOAD_FINISHED leads to parsing,
        // any other value goes to onLoadFinished with a null object.
        int resultCode = result.getProgress();
        T tresult = null;
        if (resultCode == DownloadResult.DOWNLOAD_FINISHED)
        {
            gson = new Gson();
            try
            {
                String res = result.getRequest().getOs().toString();
                Log.v(TAG, hashCode() + "Result: " + res);

                // The answer is an array with one entry per call, and only one call was added, so
                // entry 0 is read. For [{"result":{...}}] the result member is parsed; when it is
                // missing, get throws and the error member is parsed into the same type.
                JSONArray results = new JSONArray(res);

                try
                {
                    // getReturnType supplies an instance only for its class, which Gson uses as
                    // the target type.
                    tresult = (T) gson.fromJson(
                            results.getJSONObject(0).get("result").toString(),
                            getReturnType().getClass());
                }
                catch (Exception e)
                {
                    tresult = (T) gson.fromJson(
                            results.getJSONObject(0).get("error").toString(),
                            getReturnType().getClass());
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                try{
					// When the body is not a usable answer, the HTTP status replaces the result
					// code, or 503 when no status is available; the object stays null.
					resultCode = result.getHttpResponse().getStatusLine().getStatusCode();
				}catch(Exception e1){
					resultCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
				}
            }
        }
        return onLoadFinished(resultCode, tresult);
    }

    protected abstract U getErrorResult();

    protected abstract T getReturnType();

    protected abstract JSONObject getRequest() throws JSONException;

    protected abstract U onLoadFinished(int resultCode, T result);

    protected abstract String getMethod();

    public void onDownloadStarted(DownloadRequest downloadRequest, Context context)
    {

    }

    public void onProgressUpdate(DownloadResult result, Context context)
    {

    }

    /**
     * Called by the Downloader when the download ends; the result is stored before the flag and
     * the interrupt so the woken thread finds it.
     */
    public void onDownloadFinished(DownloadResult result, Context context)
    {
        this.result = result;
        isFinished = true;
        workThread.interrupt();
    }
}
