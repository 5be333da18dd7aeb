package cz.quatano.android.dtest.api.entity;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Represents danger product
 * 
 *
 */
public class DangerProduct extends BaseEntity implements ImageListAdapter.ImageListable {
	
	public static final String TAG = "DangerProduct";
	
	/*
	 * ===========================================
	 * DatabaseFields
	 * ===========================================
	 */
	
	@DatabaseField(id = true)
	private Integer id;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private Long date;
	
	/**
	 * Image urls are persisted as one string joined with ';'. The imgUrls list is a cache built
	 * from it and is not a column.
	 */
	@DatabaseField
	private String imgUrlsString;
	
	private List<String> imgUrls;
		
	@DatabaseField
	private String risksString;
	
	private List<String> risks;
	
	private String imgUrl;
	
	@DatabaseField
	private Integer categoryId;
	
	/**
	 * Helper for storing imgUrls
	 * @return
	 */
	public List<String> getImgUrls() {
		if (imgUrls == null && imgUrlsString != null) {
			// For example, "a.jpg;b.jpg" gives two entries. A url that itself contains ';' is
			// split apart.
			imgUrls = new ArrayList<String>(Arrays.asList(imgUrlsString.split(";")));
		}
		return imgUrls;
	}
	/**
	 * Helper for storing imgUrls
	 * @param list
	 */
	public void setImgUrls(List<String> list) {
		imgUrls = list;
		// Clearing the string makes the next save rebuild it from the new list, and clearing the
		// cached first url makes getImgUrl take it from the new list.
		imgUrlsString = null;
		imgUrl = null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.api.entity.BaseEntity#save(cz.quatano.android.dtest.db.DatabaseHelper)
	 */
	public void save(DatabaseHelper helper) {
		// Joining happens only when the string is null, which is after setRisks or setImgUrls.
		// Lists read back from the database already have their string.
		if (risks != null && risksString == null) {
			risksString = StringUtils.join(risks, ";");
			Log.v(TAG, "" + risksString);
		}
		if (imgUrls != null && imgUrlsString == null) {
			imgUrlsString = StringUtils.join(imgUrls, ";");
		}
		
		super.save(helper);
	}
	
	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.api.entity.BaseEntity#getDao(cz.quatano.android.dtest.db.DatabaseHelper)
	 */
	@Override
	protected Dao<? extends DangerProduct, Integer> getDao(DatabaseHelper helper)
			throws SQLException {
		return helper.getDangerProductDao();
	}

	public List<String> getRisks() {
		if (risks == null) {
			if(risksString != null) {
				risks = new ArrayList<String>(Arrays.asList(risksString.split(";")));
			}
		}
		// Never returns null: with nothing stored, the result is an empty list. getImgUrls, by
		// contrast, can return null.
		if (risks == null) {
			risks = new ArrayList<String>();
		}
		return risks;
	}
	
	public void setRisks(List<String> list) {
		risks = list;
		risksString = null;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		// The stored value is seconds since the epoch; for example, 1000 becomes 1,000,000 ms. A
		// null date throws a NullPointerException on unboxing.
		return new Date(date * 1000l);
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Long date) {
		this.date = date;
	}
	
	/**
	 * Getter for imgUrl (cached get of first image url)
	 * @return
	 */
	public String getImgUrl() {
		// The first url is cached after the first call, until setImgUrls clears it.
		if (imgUrl == null && getImgUrls() != null && getImgUrls().size() > 0) {
			imgUrl = getImgUrls().get(0);
		}
		
		if (imgUrl != null && imgUrl.startsWith("http")) {
			return imgUrl;
		}
		
		// Relative paths get the site prefix prepended. With no image, imgUrl stays null and the
		// returned string ends in "null".
		return "https://www.review-site.example" + imgUrl;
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
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.adapter.ImageListAdapter.ImageListable#getText()
	 */
	@Override
	public String getText() {
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.adapter.ImageListAdapter.ImageListable#getImageUrl()
	 */
	@Override
	public String getImageUrl() {
		// The result is never null, so ImageListAdapter always hashes it and requests a load.
		return getImgUrl();
	}
}
