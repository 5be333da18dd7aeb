package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;

/**
 * Helpdesk (advice) category. Its articles refer to it by categoryId.
 */
public class AdviceCategory extends BaseEntity implements Comparable<AdviceCategory> {

	public static final String TAG = "AdviceCategory";

	@DatabaseField(id = true)
	private Integer id;

	@DatabaseField
	private String name;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	protected Dao<AdviceCategory, Integer> getDao(DatabaseHelper helper) throws SQLException {
		return helper.getAdviceCategoryDao();
	}

	@Override
	public int compareTo(AdviceCategory another) {
		// Orders by name with accents removed. A null name is compared as the text "null".
		return StringUtils.unAccent(name + "").compareTo(StringUtils.unAccent(another.name + ""));
	}
}
