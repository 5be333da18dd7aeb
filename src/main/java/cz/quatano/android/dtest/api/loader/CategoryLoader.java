/*
 * Downloads the product categories through getCategories and stores them in the local database.
 * getRequest sends the device language and the timestamp recorded after the last successful store,
 * which lets the answer be compared against that point. BaseDownloadLoader parses the answer into
 * Response and passes it here. onLoadFinished saves every category in one transaction and then
 * stores the server's new timestamp, returning true only when something was written; every other
 * path returns false.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLoader extends BaseDownloadLoader<CategoryLoader.Response, Boolean> {
    public static final String TAG = "CategoryLoader";

    public CategoryLoader(Context context) {
        super(context);
    }

    @Override
    protected JSONObject getRequest() throws JSONException {
        Request r = new Request();
        r.locale = Locale.getDefault().getLanguage();
		// Keyed by the tag alone, so one timestamp covers the whole category list.
		r.lastupdate = Properties.getLastUpdate(TAG, getContext());
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(r));
    }

    @Override
    protected Boolean onLoadFinished(int resultCode, final Response result) {
        Log.d(TAG, "onLoadFinished" + resultCode);
        if(resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null) {
            try {
                final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
                // An empty list returns false without touching the timestamp; a missing list
                // throws and is caught below, which also yields false.
                if(result.categories.size() == 0){
                    return false;
                }
                // Saves and the timestamp update share one callable, so a failing save rolls back
                // the rows already written and skips the timestamp.
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable<Boolean>(){

                            @Override
                            public Boolean call() throws Exception {
                                for(Category cat : result.categories) {
                                    cat.save(dbHelper);
                                }
                                // Only reached after the loop finished, so a partial store never
                                // advances the timestamp.
                                Properties.setLastUpdate(TAG, result.lastupdate,
                                        getContext());
                                return true;
                            }
                        });
            } catch(Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {

            return false;
        }
        // Reached when the database work threw.
        return false;
    }

    @Override
    protected Boolean getErrorResult() {
        return false;
    }

    @Override
    protected Response getReturnType() {
        return new Response();
    }

    @Override
    protected String getMethod() {
        return "getCategories";
    }

    public static class Response {
        List<Category> categories;
        long lastupdate;
	}

	public static class Request
	{
		String locale;
		long lastupdate;
	}
}
