package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;

/**
 * Category of danger products. Danger products refer to it by categoryId.
 */
public class DangerProductCategory extends BaseEntity implements Comparable<DangerProductCategory> {

	public static final String TAG = "DangerProductCategory";

	@DatabaseField(id = true)
	private Integer id;

	@DatabaseField
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected Dao<DangerProductCategory, Integer> getDao(DatabaseHelper helper) throws SQLException {
		return helper.getDangerCategoryDao();
	}

	/**
	 * The category list shows the categories through a plain ArrayAdapter, which displays this.
	 */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(DangerProductCategory another) {
		// Orders by name with accents removed. A null name is compared as the text "null".
		return StringUtils.unAccent(name + "").compareTo(StringUtils.unAccent(another.name + ""));
	}
}
