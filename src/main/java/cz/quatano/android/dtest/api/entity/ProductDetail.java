/*
 * Extends Product with review and detail texts stored through their own DAO. Two lists are not
 * columns: image URLs and the ranked products are flattened into semicolon-joined strings on save
 * and rebuilt lazily by their getters. Each list setter clears the matching string, so the next
 * save re-serializes the list. Rankings store only product ids; getRank resolves them through the
 * product DAO when first asked.
 */
package cz.quatano.android.dtest.api.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductDetail extends Product {

    public final static String TAG = "ProductDetail";

    @DatabaseField
    private String url;
    @DatabaseField
    private String textFacebook;
    @DatabaseField
    private String reviewPositive;
    @DatabaseField
    private String reviewNegative;
    @DatabaseField
    private String reviewText;
    @DatabaseField
    private String detail;
    @DatabaseField
    private String imgUrlsString;
    /**
     * In-memory form of imgUrlsString; it is not a column and lives only until the object is
     * reloaded.
     */
    private List<String> imgUrls;
    @DatabaseField
    private String rankString;
    /**
     * In-memory form of rankString, which persists only the ids of these products.
     */
    private List<Product> rank;
    @DatabaseField
    private Integer betterRank;
    @DatabaseField
    private Integer instructionId;

    /**
     * Serialization must happen before super.save so the written columns reflect the lists. It
     * runs only when the string is null, meaning a setter replaced the list since the last load;
     * otherwise the loaded string is kept as is.
     */
    @Override
    public void save(DatabaseHelper helper) {

        if (imgUrls != null && imgUrlsString == null) {
            imgUrlsString = StringUtils.join(imgUrls, ";");
            Log.v(TAG, imgUrlsString + "");
        }
        if (rank != null && rankString == null) {
            rankString = null;
            // Builds "id;id;…": products 3, 7 and 9 give "3;7;9". An empty list leaves rankString
            // null.
            for (Product p : rank) {
                if (rankString == null)
                    rankString = "";
                else
                    rankString += ";";
                rankString += p.getId();
            }
        }
        super.save(helper);
    }

    /**
     * Splits the stored string on ";", so "a.jpg;b.jpg" becomes two entries. The list is wrapped
     * in an ArrayList so callers can modify it, and the result is cached for later calls.
     */
    public List<String> getImgUrls() {
        if (imgUrls == null && imgUrlsString != null) {
            Log.d(TAG, imgUrlsString);
            imgUrls = new ArrayList<>(Arrays.asList(imgUrlsString.split(";")));
            Log.d(TAG, imgUrlsString.split(";").length + "");
            Log.d(TAG, imgUrls.size() + "");
        }
        return imgUrls;
    }

    /**
     * Clearing the string is what makes the next save re-join the list.
     */
    public void setImgUrls(List<String> imgUrls) {
        this.imgUrls = imgUrls;
        imgUrlsString = null;
    }

    /**
     * Builds the list once and caches it, even when empty. Each id is looked up separately. An id
     * that fails to parse or to load is logged and skipped, so the list can be shorter than the
     * stored ids.
     */
    public List<Product> getRank(DatabaseHelper helper) {
        if (rank == null) {
            rank = new ArrayList<>();
            if (rankString != null) {
                for (String s : rankString.split(";")) {
                    try {
                        rank.add(helper.getProductDao().queryForId(Integer.parseInt(s)));
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
        return rank;
    }

    public void setRank(List<Product> rank) {
        this.rank = rank;
        rankString = null;
    }

    public Integer getInstructionId() {
        return instructionId;
    }

    public void setInstructionId(Integer instructionId) {
        this.instructionId = instructionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTextFacebook() {
        return textFacebook;
    }

    public void setTextFacebook(String textFacebook) {
        this.textFacebook = textFacebook;
    }

    public String getReviewPositive() {
        return reviewPositive;
    }

    public void setReviewPositive(String reviewPositive) {
        this.reviewPositive = reviewPositive;
    }

    public String getReviewNegative() {
        return reviewNegative;
    }

    public void setReviewNegative(String reviewNegative) {
        this.reviewNegative = reviewNegative;
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Integer getBetterRank() {
        return betterRank;
    }

    /**
     * Appends a localized suffix to the count, so 12 gives "12 " plus the _products text. Any
     * exception gives a dash.
     */
    public String getBetterRankString(Context context) {
        try {
            return betterRank + " " + context.getString(R.string._products);
        } catch (Exception e) {
            return "–";
        }
    }

    public void setBetterRank(Integer betterRank) {
        this.betterRank = betterRank;
    }

    /**
     * Points saves and loads at the detail table instead of the plain product DAO inherited from
     * Product.
     */
    @Override
    protected Dao<ProductDetail, Integer> getDao(DatabaseHelper helper) throws SQLException {
        return helper.getProductDetailDao();
    }
}
