/*
 * Stores purchase receipts and answers which receipt, if any, currently grants access. A receipt
 * with a null categoryId covers everything and is cached in a static field. Otherwise a valid
 * receipt for the requested category is looked up. Validity means the stored expiration, in
 * seconds, lies after the current time. The cache is dropped when the user check fails, when the
 * cached receipt expires or is deleted, and after non-Android receipts are purged.
 */
package cz.quatano.android.dtest.api.entity;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class Receipt extends BaseEntity {

    public final static String TAG = "Receipt";
    /**
     * deleteNonAndroid keeps only rows whose originPlatform equals this value.
     */
    public final static String ANDROID = "android";

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String originPlatform;
    /**
     * Seconds since the epoch: the setter divides by 1000 and the getters multiply back.
     */
    @DatabaseField
    private Long expirationDate;
    @DatabaseField
    private String receiptHash;
    @DatabaseField
    private String originalReceipt;
    @DatabaseField
    private Integer categoryId;
    @DatabaseField
    private boolean renewable;

    /**
     * Process-wide cache of the valid everything-receipt found by forEverything. It is shared by
     * all static lookups and by delete.
     */
    private static Receipt unlimited;

    @Override
    protected Dao<Receipt, Integer> getDao(DatabaseHelper helper) throws SQLException {
        return helper.getReceiptDao();
    }

    /**
     * Removes every receipt from other platforms. The cache is cleared afterwards, even if the
     * delete failed, so the next lookup re-queries.
     */
    public static void deleteNonAndroid(DatabaseHelper helper) {
        try {
            DeleteBuilder<Receipt, Integer> builder = helper.getReceiptDao().deleteBuilder();
            builder.where().ne("originPlatform", ANDROID);
            builder.delete();
        } catch (Exception e) {

        }
        unlimited = null;
    }

    /**
     * Returns null whenever Properties.isUser is false. Otherwise it reuses the cache while it is
     * still valid. Failing that, it queries rows with a null categoryId and keeps the first valid
     * one in result order, or returns null if none is valid.
     */
    public static Receipt forEverything(DatabaseHelper helper) throws SQLException {

        if (!Properties.isUser(helper.getContext())) {
            unlimited = null;
            return null;
        }

        if (unlimited != null && !isReceiptValid(unlimited))
            unlimited = null;

        if (unlimited == null) {
            List<Receipt> receipts = helper.getReceiptDao().queryBuilder().where().isNull("categoryId").query();
            for (Receipt r : receipts) {
                if (isReceiptValid(r)) {
                    unlimited = r;
                    break;
                }
            }
        }
        return unlimited;
    }

    /**
     * Compares in milliseconds: an expiration of 1,700,000,000 s becomes 1,700,000,000,000 ms. It
     * counts as valid only while that moment is strictly in the future.
     */
    public static boolean isReceiptValid(Receipt r) {
        return r.expirationDate * 1000 > System.currentTimeMillis();
    }

    /**
     * Convenience overload that obtains the helper from the context. An SQLException is logged and
     * yields null.
     */
    public static Receipt forCategory(Context context, int categoryId) {
        DatabaseHelper h = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            return forCategory(h, categoryId);
        } catch (SQLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            Log.d(TAG, "finally called");
        }
        return null;
    }

    /**
     * An everything-receipt takes precedence for every category. The second forEverything call is
     * served from the cache just filled. Otherwise the first valid receipt stored for this
     * category is returned.
     */
    public static Receipt forCategory(DatabaseHelper helper, int categoryId) throws SQLException {

        if (forEverything(helper) != null)
            return forEverything(helper);

        List<Receipt> receipts = helper.getReceiptDao().queryForEq("categoryId", categoryId);
        for (Receipt r : receipts) {
            if (isReceiptValid(r)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void delete(DatabaseHelper helper) {
        Log.w(TAG, "deleting receipt with hash " + receiptHash);
        // Compared by identity, so only the cached instance itself clears the cache and is not
        // handed out after its row is gone.
        if(unlimited == this)
            unlimited = null;
        super.delete(helper);
    }

    public String getOriginPlatform() {
        return originPlatform;
    }

    public void setOriginPlatform(String originPlatform) {
        this.originPlatform = originPlatform;
    }

    public Date getExpirationDate() {
        return new Date(expirationDate * 1000);
    }

    /**
     * Sub-second precision is lost: 1,500 ms is stored as 1 s.
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate.getTime() / 1000;
    }

    public String getReceiptHash() {
        return receiptHash;
    }

    public void setReceiptHash(String receiptHash) {
        this.receiptHash = receiptHash;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getOriginalReceipt() {
        return originalReceipt;
    }

    public void setOriginalReceipt(String originalReceipt) {
        this.originalReceipt = originalReceipt;
    }

    public boolean isRenewable() {
        return renewable;
    }

    public void setRenewable(boolean renewable) {
        this.renewable = renewable;
    }

    @Override
    public String toString() {
        // Gson serializes instance fields only, so the static cache is not included in the JSON.
        return new Gson().toJson(this).toString();
    }
}
