/*
 * Downloads the subcategories of one category and replaces the locally stored ones for that
 * category with them. getRequest sends the category id with language and region. onLoadFinished
 * does the replacement in one transaction and returns true only when that transaction committed.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryLoader extends BaseDownloadLoader<SubCategoryLoader.Response, Boolean> {

    public final static String TAG = "SubCategoryLoader";

    private int categoryId;

    public SubCategoryLoader(int categoryId, Context context) {
        super(context);
        this.categoryId = categoryId;
    }

    @Override
    protected JSONObject getRequest() throws JSONException {
        Request request = new Request();
        request.locale = Locale.getDefault().getLanguage();
        request.categoryId = categoryId;
        request.region = Properties.getRegion(getContext());
        return new JSONObject(new Gson().toJson(request));
    }

    @Override
    protected Boolean onLoadFinished(int resultCode, Response response) {
        Log.d(TAG, "onLoadFinished" + resultCode);
        // Only a finished download with a parsed response touches the database; every other path
        // ends in false.
        if (resultCode == DownloadResult.DOWNLOAD_FINISHED && response != null) {
            try {
                final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
                // An empty list returns false before anything is deleted, so the stored
                // subcategories are kept rather than wiped.
                if (response.productSubcategories.size() == 0) return false;
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Deleting by categoryId first means subcategories dropped on the server
                        // also disappear locally, while other categories' rows stay.
                        DeleteBuilder<SubCategory, Integer> builder = dbHelper.getSubCategoryDao().deleteBuilder();
                        builder.where().eq("categoryId", categoryId);
                        dbHelper.getSubCategoryDao().delete(builder.prepare());
                        for (SubCategory c : response.productSubcategories) {
                            // Each row is tagged with this loader's category, so the next delete
                            // for that category finds it.
                            c.setCategoryId(categoryId);
                            c.save(dbHelper);
                        }
                        return true;
                    }

                });
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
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
        return "getProductSubcategories";
    }

    public static class Request {
        String region;
        String locale;
        int categoryId;
        /**
         * This field is set by its initializer, whereas the other fields are filled in getRequest.
         */
        String platform = "android";
    }

    public static class Response {
        List<SubCategory> productSubcategories;
    }
}
