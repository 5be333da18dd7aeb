/*
 * Downloads the detail of one danger product through getDangerProductDetail and saves it locally.
 * The answer's result member is parsed straight into DangerProductDetail, which onLoadFinished
 * tags with the product's category id and saves before returning it. Callers get null when the
 * download did not finish, nothing was parsed or handling threw.
 */
package cz.quatano.android.dtest.api.loader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.DangerProductDetail;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.downloader.DownloadResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DangerProductDetailLoader extends BaseDownloadLoader<DangerProductDetail, DangerProductDetail>
{
    public static final String TAG = "ProductDetailLoader";

    /**
     * Supplies the id sent to the server and the category stored with the detail.
     */
    private DangerProduct product;

    /**
     * Reused across loads; getRequest overwrites both fields each time.
     */
    private Request request = new Request();

    public DangerProductDetailLoader(Context context, DangerProduct product)
    {
        super(context);
        this.product = product;
    }

    @Override
    protected JSONObject getRequest() throws JSONException
    {
        request.dangerProductId = product.getId();
        request.locale = Locale.getDefault().getLanguage();
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(request));
    }

    @Override
    protected DangerProductDetail onLoadFinished(int resultCode, final DangerProductDetail result)
    {
        Log.d(TAG, "onLoadFinished" + resultCode);
        if (resultCode == DownloadResult.DOWNLOAD_FINISHED && result != null)
        {
            DatabaseHelper helper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
			// The category comes from the product the loader was given, not from the answer.
			result.setCategoryId(product.getCategoryId());
	        result.save(helper);
            return result;
        }
        // Covers both a download that did not finish and an answer that could not be parsed.
        return null;
    }

    @Override
    protected DangerProductDetail getReturnType()
    {
        return new DangerProductDetail();
    }

	@Override
	protected DangerProductDetail getErrorResult()
	{
		return null;
	}

	@Override
    protected String getMethod()
    {
        return "getDangerProductDetail";
    }

    public static class Response
    {
        DangerProductDetail dangerProductsDetail;
    }

    public static class Request
    {
        int dangerProductId;
        String locale;
    }
}
