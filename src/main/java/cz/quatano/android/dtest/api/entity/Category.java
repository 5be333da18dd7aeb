package cz.quatano.android.dtest.api.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;

/**
 * Test category (top level of the test results and of the shopping guide). Its subcategories and
 * instructions refer to it by categoryId.
 */
public class Category extends BaseEntity implements ImageListAdapter.ImageListable, Comparable<Category> {

	public static final String TAG = "Category";

	@DatabaseField(id = true)
	private Integer id;

	@DatabaseField
	private String name;

	/**
	 * Absolute url, or a path on the site host (see getImgUrl).
	 */
	@DatabaseField
	private String imgUrl;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Any value not starting with "http", null included, is treated as a path on the site host and
	 * gets the host prefixed, as for Product.
	 */
	public String getImgUrl() {
		if (imgUrl == null || !imgUrl.startsWith("http"))
			return "https://www.consumer-tests.example" + imgUrl;
		return imgUrl;
	}

	@Override
	public String getText() {
		return name;
	}

	@Override
	public String getImageUrl() {
		return getImgUrl();
	}

	@Override
	protected Dao<Category, Integer> getDao(DatabaseHelper helper) throws SQLException {
		return helper.getCategoryDao();
	}

	@Override
	public int compareTo(Category another) {
		// Orders by name with accents removed. A null name is compared as the text "null".
		return StringUtils.unAccent(name + "").compareTo(StringUtils.unAccent(another.name + ""));
	}
}
