package cz.quatano.android.lib;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask holding a detachable activity reference; its callbacks are
 * skipped while no activity is attached.
 */
public abstract class RotationAsyncTask <Params, Progress, Result, T> extends AsyncTask<Params, Progress, Result>{

	private static final String TAG = "RotationAsyncTask";

	/**
	 * Call detach when the activity goes away and attach with the new one. Callbacks are skipped
	 * while this is null.
	 */
	private T activity;
	
	public RotationAsyncTask(T activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onProgressUpdate(Progress... values) {
		if (getActivitity() == null) {
			Log.w("RotationAsync", "onProgressUpdate() skipped -- no activity");
		}else{
			// The progress values are not passed on. updateProgress gets no arguments.
			updateProgress();
		}
	}

    /**
     * Overwrite for progress update
     */
	protected void updateProgress(){}

	@Override
	protected void onPreExecute() {
		if (activity == null) {
			logNoActivity();
		}else{
			preExecute();
		}
	}

    /**
     * Overwrite for pre execute task
     */
	protected void preExecute(){}

	@Override
	protected void onPostExecute(Result result) {
		if (activity == null) {
			logNoActivity();
		}else{
			// The result is not passed to postExecute.
			postExecute();
		}
	}

    /**
     * Overwrite for post execute
     */
    protected void postExecute() {}

	public void detach() {
		activity = null;
	}
	
	public void attach(T activity) {
		this.activity = activity;
	}
	
	public T getActivitity(){
		return activity;
	}
	

	public void logNoActivity(){
		Log.w(TAG, "onPreExecute() skipped -- no activity");
	}

}
