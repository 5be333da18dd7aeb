package cz.quatano.android.dtest.api.entity;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Instruction entity
 *
 */
public class Instruction extends BaseEntity {
    public static final String TAG = "Instruction";

    /*
     * ===========================================
     * DatabaseFields
     * ===========================================
     */

    @DatabaseField(id = true)
    private Integer id;

    /**
     * These values differ from AdviceArticle's (ORDER_DATE is 3 here and 1 there). Passing one
     * class's constant to the other gives a different order.
     */
    public static final int ORDER_AZ = 1;
    public static final int ORDER_ZA = 2;
    public static final int ORDER_DATE = 3;

    /**
     * Returns a raw ORDER BY fragment with a leading space. SQLite's NOCASE folds only ASCII
     * letters, so accented names keep their case order.
     */
    public static String getOrderByString(int order) {
        switch (order) {
            case ORDER_AZ:
                return " name COLLATE NOCASE ASC";
            case ORDER_ZA:
                return " name COLLATE NOCASE DESC";
            case ORDER_DATE:
                // Newest first, with ties ordered by name.
                return " date DESC, name ASC";
        }

        // An unknown sort value gets the date order.
        return getOrderByString(ORDER_DATE);
    }

    public static String getSortText(int sort, Context context) {
        switch (sort) {
            case ORDER_AZ:
                return context.getString(R.string.sort_az);
            case ORDER_ZA:
                return context.getString(R.string.sort_za);
            case ORDER_DATE:
                return context.getString(R.string.sort_date);
        }

        // An unknown sort value gets an empty label, while getOrderByString still falls back to
        // date order for it.
        return "";
    }

    /**
     * Name of instruction
     */
    @DatabaseField
    private String name;

    /**
     * Instruction text -> HTML
     */
    @DatabaseField
    private String text;
    /**
     * Instruction perex
     */
    @DatabaseField
    private String perex;
    /**
     * Url
     */
    @DatabaseField
    private String url;
    @DatabaseField
    private String textFacebook;
    /**
     * Stored in seconds since the epoch, as getDate multiplies it by 1000.
     */
    @DatabaseField
    private Long date;

    @DatabaseField
    private Long lastupdate;
    @DatabaseField
    private Integer categoryId;

    /**
     * Get name
     *
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get text
     *
     * @return text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Set text
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;

    }

    /**
     * Get perex
     *
     * @return
     */
    public String getPerex() {
        return perex;
    }

    /**
     * Set perex
     *
     * @param perex
     */
    public void setPerex(String perex) {
        this.perex = perex;
    }

    /**
     * Get url
     *
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url
     *
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get text for facebook
     *
     * @return
     */
    public String getTextFacebook() {
        return textFacebook;
    }

    /**
     * Set text for facebook
     *
     * @param textFacebook
     */
    public void setTextFacebook(String textFacebook) {
        this.textFacebook = textFacebook;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return the categoryId
     */
    public Integer getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId the categoryId to set
     */
    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Return the date of creation
     *
     * @return
     */
    public Date getDate() {
        // For example, 1,500,000,000 s becomes 1,500,000,000,000 ms. A null date throws a
        // NullPointerException on unboxing.
        return new Date(date * 1000l);
    }

    /**
     * Return the date of last update
     *
     * @return
     */
    public Long getLastUpdate() {
        // Returned as stored, without the ×1000 conversion that getDate applies.
        return lastupdate;
    }

    /**
     * Set the date of creation
     *
     * @param date
     */
    public void setDate(Long date) {
        this.date = date;
    }

    /**
     * Set the date of last update
     *
     * @param lastUpdate
     */
    public void setLastUpdate(Long lastUpdate) {
        lastupdate = lastUpdate;
    }

    /**
     * Get instructions
     *
     * @param helper
     * @return
     * @throws java.sql.SQLException
     */
    public static List<Instruction> getInstructions(DatabaseHelper helper, int categoryId, int sort) throws SQLException {
        // orderByRaw inserts the fragment into the SQL unchanged; here it is always one of the
        // fixed strings from getOrderByString.
        return helper.getInstructionDao().queryBuilder()
                .orderByRaw(getOrderByString(sort)).where()
                .eq("categoryId", categoryId).query();
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.quatano.android.dtest.api.entity.BaseEntity#getDao()
     */
    @Override
    protected Dao<? extends Instruction, Integer> getDao(DatabaseHelper helper)
            throws SQLException {
        return helper.getInstructionDao();
    }

    /**
     * Save instruction
     *
     * @param helper
     */
    public void save(DatabaseHelper helper) {
        super.save(helper);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone, and two null ids count as equal.
        return o != null & o instanceof Instruction
                && (getId() == null ? ((Instruction) o).getId() == null
                        : getId().equals(((Instruction) o).getId()));
    }

    @Override
    public int hashCode() {
        // Follows equals: the id alone.
        return getId() == null ? 0 : getId().hashCode();
    }
}
