package cz.quatano.android.dtest.api.entity;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import cz.quatano.android.dtest.db.DatabaseHelper;

import java.sql.SQLException;

/**
 * Abstract base entity for all API entities - should handle the common save and
 * delete operation
 *
 */
public abstract class BaseEntity {
	
	public static final String TAG = "BaseEntity";
	
	/**
	 * Should retrieve the right Dao based on helper
	 * 
	 * @return Dao
	 * @throws SQLException
	 */
	protected abstract <D extends Dao<T,?>, T> D getDao(DatabaseHelper helper) throws SQLException;

	/**
	 * Save this
	 * 
	 * @param helper
	 */
	public void save(DatabaseHelper helper) {
		Log.d(TAG, "saving..." + this.getClass().getName());
		
		try {
			// createOrUpdate inserts or updates by id. An SQLException is only printed, so callers
			// cannot tell whether the entity was stored.
			getDao(helper).createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete this
	 * 
	 * @param helper
	 */
	public void delete(DatabaseHelper helper) {
		Log.d(TAG, "deleting..." + this.getClass().getName());
		
		try {
			// As with save, a failed delete is only printed and never reported to the caller.
			getDao(helper).delete(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
