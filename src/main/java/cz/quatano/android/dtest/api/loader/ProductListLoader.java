/*
 * Downloads one page of products for a subcategory through "getProducts", sending the stored
 * receipt for that subcategory, and saves them in the local database. getRequest adds the language
 * and the receipt to the caller's Request. onLoadFinished handles three cases. A response code of
 * -1 marks the receipt invalid: the receipt is deleted, LoginLoader logs in again synchronously to
 * fetch fresh receipts, and a new ProductListLoader retries with the same Request. A finished
 * download saves all products in one transaction under the request's subcategory id. Anything else
 * returns null.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads filtered list of Products from the Server
 *
 * <p>Sends the stored Receipt for the subcategory with the request.</p>
 */
public class ProductListLoader extends BaseDownloadLoader<ProductListLoader.Response, List<Product>>
{
    public static final String TAG = ProductListLoader.class.getSimpleName();

    private Request request;

    public ProductListLoader(Context context, Request request)
    {
        super(context);
        this.request = request;
        Log.i(TAG, "Download request " + request.offset + " - " + request.limit);
    }

    @Override
    protected JSONObject getRequest() throws JSONException
    {
        request.locale = Locale.getDefault().getLanguage();
        // must pass receipt filtered by subcategory, to the request
        request.receipt = Receipt.forCategory(getContext(), request.subcategoryId);
        return new JSONObject(new Gson().toJson(request));
    }

    @Override
    protected List<Product> onLoadFinished(int resultCode, Response result)
    {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        Log.d(TAG, "onLoadFinished" + resultCode);
        // in case of error caused by invalid receipt
        if (result != null && result.code != null && result.code == -1)
        {
            Log.w(TAG, "Receipt not valid" + request.receipt);
            //remove receipt so it will not be send again
            request.receipt.delete(dbHelper);
            // Cleared on the shared Request as well; getRequest in the retry fills it in again.
            request.receipt = null;
            try
            {
                //do the login again to receive new list of receipts
                if (!new LoginLoader(getContext(), Properties.getUser(getContext())).loadInBackground().isError())
                {
                    // retry the same request with the receipts received by login
                    return (List<Product>) new ProductListLoader(getContext(), request).loadInBackground();
                }
            } catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return null;
        }
        else if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
        {
            try
            {
                // An empty page skips the transaction and returns the empty list.
                if (result.products.size() > 0)
                {
                    // We need to save it in one transaction (bulk)
                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            for (Product item : result.products)
                            {
                                // Tagged with the requested subcategory, the value
                                // ProductListDBLoader later filters on.
                                item.setSubCategoryId(request.subcategoryId);
                                item.save(dbHelper);
                            }
                            return null;
                        }
                    });
                }
                return result.products;
            } catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return null;
    }

    @Override
    protected Response getReturnType()
    {
        return new Response();
    }

    @Override
    protected List<Product> getErrorResult()
    {
        return null;
    }

    @Override
    protected String getMethod()
    {
        return "getProducts";
    }

    /**
     * totalCount and instructionId are filled from the server's JSON but are not read in this
     * loader.
     */
    static public class Response extends BaseResponse
    {
        List<Product> products;
        int totalCount;
        int instructionId;
    }

    /**
     * getRequest fills locale and receipt; the constructor sets the paging, sort and search
     * fields.
     */
    static public class Request
    {
        String locale;
        Receipt receipt;

        int subcategoryId;
        int offset;
        int limit;
        int order;
        String searchString;

        public Request(int subcategoryId, int offset, int limit, int order, String searchString)
        {
            this.subcategoryId = subcategoryId;
            this.offset = offset;
            this.limit = limit;
            this.order = order;
            this.searchString = searchString;
        }
    }

}
