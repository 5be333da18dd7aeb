/*
 * Stores advice articles in the local database through ORMLite, keyed by id, with a name, HTML
 * text, related laws, a url, a Facebook text and a category. getAdviceArticles reads every article
 * of one category, and save and delete from BaseEntity reach the table through getDao.
 * getOrderByString turns one of the ORDER_ constants into a raw ORDER BY fragment. equals compares
 * ids only, and compareTo orders articles by their names with accents removed.
 */
package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Advice article entity
 *
 */
public class AdviceArticle extends BaseEntity implements Comparable<AdviceArticle> {
    public static final String TAG = "AdviceArticle";

    /*
     * ===========================================
     * DatabaseFields
     * ===========================================
     */

    @DatabaseField(id = true)
    private Integer id;

    /**
     * Sort choices accepted by getOrderByString.
     */
    public static final int ORDER_DATE = 1;
    public static final int ORDER_AZ = 2;
    public static final int ORDER_ZA = 3;

    /**
     * Each fragment starts with a space so it can be appended to query text. Any other value, such
     * as 0 or 7, falls back to ORDER_DATE and gives " id ASC", which orders by id rather than by a
     * date column.
     */
    public static String getOrderByString(int order) {
        switch (order) {
            case ORDER_DATE:
                return " id ASC";
            case ORDER_AZ:
                return " name ASC";
            case ORDER_ZA:
                return " name DESC";
        }

        return getOrderByString(ORDER_DATE);
    }

    /**
     * Name of article
     */
    @DatabaseField
    private String name;

    /**
     * Article text -> HTML
     */
    @DatabaseField
    private String text;
    /**
     * related laws
     */
    @DatabaseField
    private String law;
    /**
     * Url
     */
    @DatabaseField
    private String url;
    @DatabaseField
    private String textFacebook;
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
     * Get laws
     *
     * @return
     */
    public String getLaw() {
        return law;
    }

    /**
     * Set law
     *
     * @param law
     */
    public void setLaw(String law) {
        this.law = law;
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
     * Get Advice Articles
     *
     * @param helper
     * @return
     * @throws java.sql.SQLException
     */
    public static List<AdviceArticle> getAdviceArticles(DatabaseHelper helper,
            int categoryId) throws SQLException {
        // queryForEq returns the rows whose categoryId column equals the argument, or an empty
        // list when none match.
        return helper.getAdviceArticleDao().queryForEq("categoryId",
                categoryId);
    }

    /*
    * (non-Javadoc)
    *
    * @see cz.quatano.android.dtest.api.entity.BaseEntity#getDao()
    */
    @Override
    protected Dao<? extends AdviceArticle, Integer> getDao(DatabaseHelper helper)
            throws SQLException {
        // BaseEntity.save and delete call this to reach the article table.
        return helper.getAdviceArticleDao();
    }

    /**
     * Save article
     *
     * @param helper
     */
    public void save(DatabaseHelper helper) {
        // Only delegates, so the same createOrUpdate by id runs as for the other entities; an
        // SQLException is printed by BaseEntity and not thrown to the caller.
        super.save(helper);
    }

    @Override
    public boolean equals(Object o) {
        // Two articles are equal when both ids are null or the ids are equal; names and texts are
        // not compared.
        return o != null & o instanceof AdviceArticle
                && (getId() == null ? ((AdviceArticle) o).getId() == null
                        : getId().equals(((AdviceArticle) o).getId()));
    }

    @Override
    public int compareTo(AdviceArticle article) {
        // Prefixing "" makes a null name compare as the text "null" rather than throwing; after
        // unAccent, String.compareTo compares the names character by character.
        return StringUtils.unAccent("" + name).compareTo(StringUtils.unAccent("" + article.name));
    }
}
