/*
 * Stores a subcategory that may be bought through a store product id and works out its
 * availability in memory from receipts. Availability is 0 when there is nothing to buy, the
 * receipt's expiration in milliseconds when a valid receipt exists, and -1 otherwise. The value is
 * cached until forceGetAvailability recomputes it. Subcategories sort by their name with accents
 * removed.
 */
package cz.quatano.android.dtest.api.entity;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

public class SubCategory extends BaseEntity implements Comparable<SubCategory> {

    /**
     * Not a database column. It holds the cached 0, -1 or expiration value in milliseconds, and
     * null until first computed or passed to the constructor.
     */
    private Long availability;

    /**
     * Only the first call computes the value. Later calls return the cache even after the receipt
     * expires, until forceGetAvailability runs again.
     */
    public long getAvailability(DatabaseHelper helper) {
        if (availability == null) {
            forceGetAvailability(helper);
        }
        return availability;
    }

    public final static String TAG = "SubCategory";
    @DatabaseField
    private String name;
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private Integer categoryId		;
    @DatabaseField
    private String storeProductId;
    @DatabaseField
    private Double inAppPrice;

    public SubCategory() { }

    public SubCategory(Integer id, Integer categoryId, String name, String storeProductId, Double inAppPrice, Long availability) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.storeProductId = storeProductId;
        this.inAppPrice = inAppPrice;
        this.availability = availability;
    }

    /**
     * This subcategory's id is passed to Receipt.forCategory, so an everything-receipt also makes
     * it available. For example, a receipt expiring at 1,700,000,000 s yields 1,700,000,000,000.
     * An SQL error is treated like having no receipt and gives -1.
     */
    public long forceGetAvailability(DatabaseHelper helper) {

        if (storeProductId == null) {
            availability = 0l;
        } else {
            Receipt r = null;
            try {
                r = Receipt.forCategory(helper, id);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            if (r != null)
                availability = r.getExpirationDate().getTime();
            else
                availability = -1l;
        }
        return availability;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Double getInAppPrice() {
        return inAppPrice;
    }

    public void setInAppPrice(Double inAppPrice) {
        this.inAppPrice = inAppPrice;
    }

    /**
     * Returns all rows whose categoryId matches, as a list that is empty when none match.
     */
    public static List<SubCategory> getSubCategories(DatabaseHelper helper, int categoryId) throws SQLException {
        return helper.getSubCategoryDao().queryForEq("categoryId", categoryId);
    }

    @Override
    protected Dao<SubCategory, Integer> getDao(DatabaseHelper helper) throws SQLException {
        return helper.getSubCategoryDao();
    }

    @Override
    public int compareTo(SubCategory another) {
        // Appending "" turns a null name into the text "null", so comparison does not throw.
        // Accents are removed before the ordinary string comparison.
        return StringUtils.unAccent(name + "").compareTo(
                StringUtils.unAccent(another.name + ""));
    }
}
