/*
 * Maps an ORMLite-persisted product row and supplies its image URL and name to an image list
 * adapter. Static helpers turn one set of sort-order codes into both an SQL ORDER BY fragment and
 * a localized label. The rating label is derived lazily from the numeric rating and cached in the
 * same field that is stored. Saving stamps a creation time before handing the row to BaseEntity,
 * which reaches the table through getDao.
 */
package cz.quatano.android.dtest.api.entity;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

public class Product extends BaseEntity implements ImageListAdapter.ImageListable {

    public final static String TAG = "Product";

    /**
     * Sort codes shared by getOrderByString and getSortText. Any other value falls back to date
     * order for SQL, but to an empty label.
     */
    public final static int ORDER_AZ = 1;
    public final static int ORDER_ZA = 2;
    public final static int ORDER_DATE = 3;
    public final static int ORDER_PRICE = 4;
    public final static int ORDER_PRICE_DESC = 5;
    public final static int ORDER_RATING = 6;

    @DatabaseField
    private String name;
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String imgUrl;
    @DatabaseField
    private Integer ratingNum;
    @DatabaseField
    private String ratingStr;
    @DatabaseField
    private Integer subCategoryId;
    @DatabaseField
    private Long time;
    @DatabaseField
    private Double price;
    @DatabaseField
    private Long date;

    /**
     * Each fragment starts with a space so it can be appended straight after ORDER BY. Name is the
     * tie-breaker, so equal prices list alphabetically. An unknown code such as 0 recurses once
     * and yields the ORDER_DATE fragment " date DESC, name ASC".
     */
    public static String getOrderByString(int order) {
        switch (order) {
            case ORDER_AZ:
                // COLLATE NOCASE makes the alphabetical sorts ignore letter case.
                return " name COLLATE NOCASE ASC";
            case ORDER_ZA:
                return " name COLLATE NOCASE DESC";
            case ORDER_DATE:
                return " date DESC, name ASC";
            case ORDER_PRICE:
                return " price ASC, name ASC";
            case ORDER_PRICE_DESC:
                return " price DESC, name ASC";
            case ORDER_RATING:
                return " ratingNum DESC, name ASC";
            default:
                return getOrderByString(ORDER_DATE);
        }
    }

    /**
     * Unlike getOrderByString, an unknown code gives "" here rather than the date label.
     */
    public static String getSortText(int order, Context context) {
        switch (order) {
            case ORDER_AZ:
                return context.getString(R.string.sort_az);
            case ORDER_ZA:
                return context.getString(R.string.sort_za);
            case ORDER_DATE:
                return context.getString(R.string.sort_date);
            case ORDER_PRICE:
                return context.getString(R.string.sort_price_asc);
            case ORDER_PRICE_DESC:
                return context.getString(R.string.sort_price_desc);
            case ORDER_RATING:
                return context.getString(R.string.sort_rating_desc);
        }
        return "";
    }

    public String getName() {
        return name;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Any value that does not start with "http" is treated as a relative path and gets a fixed
     * host prefix. A null value takes that branch too.
     */
    public String getImgUrl() {
        if (imgUrl == null || !imgUrl.startsWith("http"))
            return "https://www.consumer-tests.example" + imgUrl;
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Integer getRatingNum() {
        return ratingNum;
    }

    public void setRatingNum(Integer ratingNum) {
        this.ratingNum = ratingNum;
    }

    /**
     * Maps the rating in bands of 20: 65 gives rating_60, 80 or more gives rating_80, and 19 gives
     * rating_0. The text is written into ratingStr, so it is computed once and would be stored on
     * the next save. A label already set from elsewhere wins. If both fields are null, null is
     * returned.
     */
    public String getRatingStr(Context context) {
        if (ratingStr == null && ratingNum != null) {
            if (ratingNum >= 80)
                ratingStr = context.getString(R.string.rating_80);
            else if (ratingNum >= 60)
                ratingStr = context.getString(R.string.rating_60);
            else if (ratingNum >= 40)
                ratingStr = context.getString(R.string.rating_40);
            else if (ratingNum >= 20)
                ratingStr = context.getString(R.string.rating_20);
            else
                ratingStr = context.getString(R.string.rating_0);
        }
        return ratingStr;
    }

    public void setRatingStr(String ratingStr) {
        this.ratingStr = ratingStr;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(Integer subCategoryId) {
        this.subCategoryId = subCategoryId;
    }


    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * The price is truncated to whole units, so 149.9 gives "149 " plus the currency text. A null
     * price throws in doubleValue; that exception and any other failure give a dash.
     */
    public String getPriceString(Context context) {
        try {
            return ((int) price.doubleValue()) + " " + Properties.getCurrencyString(context);
        } catch (Exception e) {
            return "–";
        }
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * date holds seconds since the epoch, so it is multiplied by 1000 for Date's milliseconds.
     */
    public Date getDate() {
        return new Date(date * 1000);
    }

    public void setDate(Long date) {
        this.date = date;
    }

    /**
     * BaseEntity's persistence methods use this DAO to reach the table. ProductDetail overrides it
     * so its rows go to their own table.
     */
    @Override
    protected Dao<? extends Product, Integer> getDao(DatabaseHelper helper) throws SQLException {
        return helper.getProductDao();
    }

    @Override
    public void save(DatabaseHelper helper) {
        // Set only on the first save, so later saves keep the original timestamp, in milliseconds.
        if (time == null)
            time = System.currentTimeMillis();
        super.save(helper);
    }

    /**
     * For the image list, the URL passes through getImgUrl's prefixing and the name serves as the
     * caption.
     */
    @Override
    public String getImageUrl() {
        return getImgUrl();
    }

    @Override
    public String getText() {
        return name;
    }

    /**
     * Equality rests on the id alone. Two products with null ids count as equal.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null & o instanceof Product
                && (((Product) o).getId() == null ? getId() == null : ((Product) o).getId().equals(getId())));
    }

    @Override
    public int hashCode() {
        // Follows equals: the id alone.
        return getId() == null ? 0 : getId().hashCode();
    }
}
