package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;

/**
 * Full detail of an emulgator: the list columns plus the description. Stored in its own table,
 * emulgatordetail.
 */
public class EmulgatorDetail extends Emulgator {

	public static final String TAG = "EmulgatorDetail";

	/**
	 * Description, HTML.
	 */
	@DatabaseField
	private String text;

	/**
	 * Web page of the emulgator, shared together with textFacebook.
	 */
	@DatabaseField
	private String url;

	@DatabaseField
	private String textFacebook;

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public String getTextFacebook() {
		return textFacebook;
	}

	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.api.entity.Emulgator#getDao(cz.quatano.android.dtest.db.DatabaseHelper)
	 */
	@Override
	protected Dao<EmulgatorDetail, Integer> getDao(DatabaseHelper helper) throws SQLException {
		return helper.getEmulgatorDetailDao();
	}
}
