package com.cynovia.commercial.sales.cvp.db.bulk;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteConstraintException;

/**
 * A single action for a database table.
 * 
 * @param <K>
 *            The entity type
 */
public final class BulkAction<K> {
	private ActionType type;
	private K row;

	private BulkAction(ActionType type, K row) {
		this.type = type;
		this.row = row;

		// Rejecting a null row here means getRowClass never returns null for a built action.
		if (row == null) throw new NullPointerException("row = null");
	}

	public final String toString() {
		return "[BulkRunnableAction " + this.type + " " + this.row + "]";
	}

	public final Class<?> getRowClass() {
		return row.getClass();
	}

	public final void execute(Dao<K, Integer> dao) throws SQLException {
		try {
			switch (type) {
			case Delete:
				dao.delete(row);
				break;
			// Insert, Update and InsertOrUpdate all run createOrUpdate, so inserting a row whose
			// id already exists updates it instead of failing.
			case InsertOrUpdate:
			case Insert:
			case Update:
				dao.createOrUpdate(row);
				break;
			}
			
		} catch(SQLiteConstraintException e) {
			// For a ResourceObject row, the stored row with the same id is loaded so both copies
			// are logged. The exception is always rethrown.
			if (this.row instanceof ResourceObject) {
				K existing = dao.queryForId(((ResourceObject)row).getId());
				Log.e("DB", "Failed to " + type + " remote=" + row + ", local=" + existing);
			} else {
				Log.e("DB", "Failed to " + type + " remote=" + row);
			}
			throw e;
		} catch(SQLException e) {
			Log.e("DB", "Failed to " + type + " " + row);
			throw e;
		}
	}

	/**
	 * Types of actions
	 */
	public static enum ActionType {
		Insert, Update, Delete, InsertOrUpdate, ;

		/**
		 * Creates an action with the current type
		 * @param entity the entity to perform the action on
		 * @return an action with the current type
		 */
		public final <K> BulkAction<K> toAction(K entity) {
			return new BulkAction<K>(this, entity);
		}
	}
}
