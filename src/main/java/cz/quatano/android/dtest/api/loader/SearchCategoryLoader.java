/*
 * Runs a full-text product search and turns the answer into one flat list of rows for display,
 * caching the categories it names in the local database along the way. getRequest completes the
 * caller's Request with language, region and platform, and the answer arrives as a Response.
 * onLoadFinished then walks its two groups in order: ordinary product categories with their
 * subcategories, then dangerous-product categories. Header rows carry Integer.MIN_VALUE as their
 * id, so they can be told apart from selectable rows.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.DangerProductCategory;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategoryLoader extends BaseDownloadLoader<SearchCategoryLoader.Response, List<SearchCategoryLoader.SearchResult>> {

    public static final String TAG = "SearchCategoryLoader";
    private Request request;

    public SearchCategoryLoader(Context context, Request request) {
        super(context);
        this.request = request;
    }

    @Override
    protected JSONObject getRequest() throws JSONException {
        // The caller's Request object is filled in place when the request is built, so the
        // language and region are those current when the load runs, not when the Request was
        // constructed.
        request.locale = Locale.getDefault().getLanguage();
        request.region = Properties.getRegion(getContext());
        request.platform = "android";
        return new JSONObject(new Gson().toJson(request));
    }

    @Override
    protected List<SearchResult> onLoadFinished(int resultCode, final Response response) {
        final List<SearchResult> list = new ArrayList<SearchResult>();
        // A missing response gives an empty list, while getErrorResult gives null, so callers can
        // tell the two cases apart.
        if (response == null) return list;

        final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);

        if (response.searchProductByFullText != null && response.searchProductByFullText.size() > 0) {
            try {
                // Saving runs in one transaction per group; if a save throws, that group's saves
                // roll back, but the rows already added to the list stay and are still returned.
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Response.SearchProductByFullText c : response.searchProductByFullText) {
                            // This is the header row for the category, with id Integer.MIN_VALUE
                            // and count 0. For example, one category with two subcategories plus
                            // one dangerous category gives five rows: header, two subcategories,
                            // dangerous header, dangerous category.
                            list.add(new SearchResult(Integer.MIN_VALUE, c.categoryName, 0, false));
                            for (Response.SearchProductByFullText.ProductSubcategory sc : c.productSubcategories) {
                                SubCategory subcategroy = new SubCategory();
                                subcategroy.setId(sc.productSubcategoryId);
                                subcategroy.setName(sc.productSubcategoryName);
                                subcategroy.setInAppPrice(sc.inAppPrice);
                                // The parent id comes from the enclosing category, because a
                                // subcategory entry in the response has no category field of its
                                // own.
                                subcategroy.setCategoryId(c.categoryId);
                                subcategroy.setStoreProductId(sc.storeProductId);
                                subcategroy.save(dbHelper);
                                list.add(new SearchResult(sc.productSubcategoryId, sc.productSubcategoryName, sc.count, false));
                            }
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        if (response.searchDangerProductByFullText != null && response.searchDangerProductByFullText.size() > 0) {
            // One shared header covers the whole dangerous group; it is added outside the
            // transaction, so it is listed even if caching fails.
            list.add(new SearchResult(Integer.MIN_VALUE, getContext().getString(R.string.dangerous_products), 0, true));
            try {
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Response.SearchDangerProductByFullText c : response.searchDangerProductByFullText) {
                            // Dangerous rows use the category id itself and the flag true, unlike
                            // the subcategory ids of the first group.
                            list.add(new SearchResult(c.categoryId, c.categoryName, c.count, true));
                            DangerProductCategory cat = new DangerProductCategory();
                            cat.setId(c.categoryId);
                            cat.setName(c.categoryName);
                            cat.save(dbHelper);
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        Log.d(TAG, hashCode() + "onLoadFinished - returning");

        return list;
    }

    @Override
    protected Response getReturnType() {
        return new Response();
    }

    @Override
    protected List<SearchResult> getErrorResult() {
        return null;
    }

    @Override
    protected String getMethod() {
        return "findProductsFullText";
    }

    /**
     * Gson serializes this class, so its field names become the JSON keys; region, locale and
     * platform stay null until getRequest sets them.
     */
    public static class Request {
        String searchString;
        boolean dangerProductsOnly;
        String region;
        String locale;
        String platform;

        public Request(String searchString, boolean dangerProductsOnly) {
            this.searchString = searchString;
            this.dangerProductsOnly = dangerProductsOnly;
        }
    }

    /**
     * Filled from the JSON answer by field name; either list may be absent, and onLoadFinished
     * treats that like an empty list.
     */
    public static class Response {
        public List<SearchProductByFullText> searchProductByFullText;
        public List<SearchDangerProductByFullText> searchDangerProductByFullText;

        public static class SearchProductByFullText {
            public int categoryId;
            public String categoryName;
            public List<ProductSubcategory> productSubcategories;

            public static class ProductSubcategory {
                public int productSubcategoryId;
                public String productSubcategoryName;
                public int count;
                public Double inAppPrice;
                public String storeProductId;

            }
        }

        public static class SearchDangerProductByFullText {
            int categoryId;
            String categoryName;
            int count;
        }
    }

    /**
     * One display row; a categoryId of Integer.MIN_VALUE marks a header rather than a selectable
     * entry.
     */
    public static class SearchResult {
        int categoryId;
        String categoryName;
        int count;
        boolean isDangerous;

        public SearchResult(int categoryId, String categoryName, int count, boolean isDangerous) {
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.count = count;
            this.isDangerous = isDangerous;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public int getCount() {
            return count;
        }

        public boolean isDangerous() {
            return isDangerous;
        }
    }
}
