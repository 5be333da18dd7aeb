package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.ProductDetail;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads single product details from the Server and store it into Database
 *
 * <p>Sends the stored Receipt for the product's subcategory with the request.</p>
 */
public class ProductDetailLoader extends BaseDownloadLoader<ProductDetailLoader.Response, ProductDetail>
{
    public static final String TAG = ProductDetailLoader.class.getSimpleName();

    /**
     * One Request is reused. getRequest overwrites its fields on each send, and the
     * invalid-receipt branch reads the receipt sent last.
     */
    private Request request = new Request();
    private Product product;

    public ProductDetailLoader(Context context, @NonNull Product product)
    {
        super(context);
        this.product = product;
    }

    @Override
    protected JSONObject getRequest() throws JSONException
    {
        request.productId = product.getId();
        request.region = Properties.getRegion(getContext());
        request.locale = Locale.getDefault().getLanguage();
        // must pass receipt filtered by subcategory, to the request
        request.receipt = Receipt.forCategory(getContext(), product.getSubCategoryId());
        return new JSONObject(new Gson().toJson(request));
    }

    @Override
    protected ProductDetail onLoadFinished(int resultCode, Response result)
    {
        Log.d(TAG, "onLoadFinished" + resultCode);
        // The helper is fetched before the branch because both the receipt removal and the save
        // path need it.
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        // in case of error caused by invalid receipt
        if (result != null && result.code != null && result.code == -1)
        {
            Log.w(TAG, "Receipt not valid" + request.receipt);
            //remove receipt so it will not be send again
            request.receipt.delete(dbHelper);
            // The receipt is cleared here. The retry below builds a fresh loader whose getRequest
            // looks the receipt up again, picking up receipts the login stored.
            request.receipt = null;
            try
            {
                //do the login again to receive new list of receipts
                if (!new LoginLoader(getContext(), Properties.getUser(getContext())).loadInBackground().isError())
                {
                    // retry the request with the receipts received by login
                    return new ProductDetailLoader(getContext(), product).loadInBackground();
                }
            } catch (Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // Null when the login reports an error or any step of it throws.
            return null;
        }
        else if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
        {
            // The product is copied into a final local for use inside the anonymous Callable.
            final Product tmpProduct = product;
            // use same subcategory id as request
            result.productDetail.setSubCategoryId(product.getSubCategoryId());
            try
            {
                //update subCategory for all Products in Rank list. Use same transaction for all
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>()
                {
                    @Override
                    public Boolean call() throws Exception
                    {
                        // All rank products get the requested subcategory in one transaction, so a
                        // failure leaves none of them changed.
                        for (Product item : result.productDetail.getRank(dbHelper))
                        {
                            item.setSubCategoryId(tmpProduct.getSubCategoryId());
                            item.save(dbHelper);
                        }
                        return true;
                    }
                });
            } catch (SQLException e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // The detail is saved outside that transaction, even when the rank update failed and
            // was only logged.
            result.productDetail.save(dbHelper);
            return result.productDetail;
        }
        // Null for a non-OK code or a null response.
        return null;

    }

    @Override
    protected Response getReturnType()
    {
        return new Response();
    }

    @Override
    protected ProductDetail getErrorResult()
    {
        return null;
    }

    @Override
    protected String getMethod()
    {
        return "getProductDetail";
    }

    static public class Response extends BaseResponse
    {
        ProductDetail productDetail;
    }

    static public class Request
    {
        String locale;
        int productId;
        Receipt receipt;
        String region;
    }
}
