package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;

/**
 * Full detail of a danger product: the list columns plus the texts of the detail screen. Stored in
 * its own table, dangerproductdetail.
 */
public class DangerProductDetail extends DangerProduct {

	public static final String TAG = "DangerProductDetail";

	/**
	 * Information about the product, HTML.
	 */
	@DatabaseField
	private String info;

	/**
	 * Description of the danger, base64 encoded HTML.
	 */
	@DatabaseField
	private String detail;

	/**
	 * Where the warning comes from.
	 */
	@DatabaseField
	private String source;

	/**
	 * Web page of the product, shared together with textFacebook.
	 */
	@DatabaseField
	private String url;

	@DatabaseField
	private String textFacebook;

	public String getInfo() {
		return info;
	}

	public String getDetail() {
		return detail;
	}

	public String getSource() {
		return source;
	}

	public String getUrl() {
		return url;
	}

	public String getTextFacebook() {
		return textFacebook;
	}

	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.api.entity.DangerProduct#getDao(cz.quatano.android.dtest.db.DatabaseHelper)
	 */
	@Override
	protected Dao<DangerProductDetail, Integer> getDao(DatabaseHelper helper) throws SQLException {
		return helper.getDangerProductDetailDao();
	}
}
