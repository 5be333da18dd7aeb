package cz.quatano.android.dtest.api.entity;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import cz.quatano.android.dtest.db.DatabaseHelper;
import cz.quatano.android.lib.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emulgator
 * 
 *
 */
public class Emulgator extends BaseEntity {
	public static final String TAG = "Emulgator";
	
	/**
	 * string delimiter
	 */
	private static final String DELIMITER = ", ";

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
	private String code;
	
	/**
	 * This is the list of groups joined with DELIMITER 
	 */
	@DatabaseField
	private String groupsString;
	
	@DatabaseField
	private boolean warning;
	
	@DatabaseField
	private boolean green;
	
	@DatabaseField
	private String alias;
	
	private List<String> groups;
	
	private String searchAlias;
	
	/**
	 * Copies the persisted fields only, not the groups list or searchAlias. groupsString comes
	 * through getGroupsString, so ';' separators are already turned into DELIMITER.
	 */
	public static Emulgator copy(Emulgator emulgator) {
		Emulgator clone = new Emulgator();
		clone.id = emulgator.getId();
		clone.name = emulgator.getName();
		clone.code = emulgator.getCode();
		clone.warning = emulgator.isWarning();
		clone.green = emulgator.isGreen();
		clone.groupsString = emulgator.getGroupsString();
		clone.alias = emulgator.getAlias();
		
		// none is not allowed
		if (clone.alias == null)
			clone.alias = "";
		if (clone.name == null)
			clone.name = "";
		if (clone.groupsString == null)
			clone.groupsString = "";
		
		return clone;
	}
	
	/**
	 * Helper for storing groups
	 * @return
	 */
	public List<String> getGroups() {
		if (groups == null && groupsString != null) {
			Log.d(TAG, groupsString);
			// Splits on ", " after getGroupsString turned ';' separators into it, so "a, b" and
			// "a;b" both give two groups.
			groups = new ArrayList<String>(Arrays.asList(getGroupsString().split(DELIMITER)));
			Log.d(TAG, "" + getGroupsString().split(DELIMITER).length);
			Log.d(TAG, "" + groups.size());
		}
		return groups;
	}
	/**
	 * Helper for storing groups
	 * @param list
	 */
	public void setGroups(List<String> list) {
		groups = list;
		setGroupsString(StringUtils.join(list, DELIMITER));
	}
	
	public String getGroupsString() {
		// When only the list was set, the string is rebuilt from it.
		if (groups != null && groupsString == null) {
			setGroupsString(StringUtils.join(groups, DELIMITER));
		}
		if (groupsString == null)
			return null;
		// Each ';' plus any following spaces becomes ", "; for example, "E1;E2; E3" gives "E1, E2,
		// E3". The stored field is left unchanged.
		return groupsString.replaceAll("; *", DELIMITER);
	}
	
	public boolean isGreen() {
		return green;
	}

	public void setGroupsString(String groupsString) {
		this.groupsString = groupsString;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public boolean isWarning() {
		return warning;
	}
	
	/**
	 * Get emulgators
	 * 
	 * @param helper
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static List<Emulgator> getEmulgators(DatabaseHelper helper) throws SQLException {
		return helper.getEmulgatorDao().queryForAll();
	}

	/*
	 * (non-Javadoc)
	 * @see cz.quatano.android.dtest.api.entity.BaseEntity#getDao()
	 */
	@Override
	protected Dao<? extends Emulgator, Integer> getDao(DatabaseHelper helper)
			throws SQLException {
		return helper.getEmulgatorDao();
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality depends on id alone, and two null ids count as equal.
		return o != null & o instanceof Emulgator
				&& (getId() == null ? ((Emulgator) o).getId() == null
						: getId().equals(((Emulgator) o).getId()));
	}

	@Override
	public int hashCode() {
		// Follows equals: the id alone.
		return getId() == null ? 0 : getId().hashCode();
	}
	
	/**
	 * Set alias delimited by ';'
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getAlias() {
		// Uses the same normalisation as groups: "x;y" is returned as "x, y".
		return alias == null ? null : alias.replaceAll("; *", DELIMITER);
	}

	/**
	 * Return searchAlias - if is was deleted, it will be initiated to empty
	 * @return
	 */
	public String getSearchAlias() {
		// searchAlias is not a column, so after loading it is null and is reported as "".
		if (searchAlias == null) {
			setSearchAlias("");
		}
		return searchAlias;
	}
	
	/**
	 * Set ';' delimited alias string of all matched aliases
	 * 
	 * @param searchAlias
	 */
	public void setSearchAlias(String searchAlias) {
		this.searchAlias = searchAlias;
	}
}
