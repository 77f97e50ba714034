/*
 * Reads SaleStage rows by id or all at once, reloads an instance with refresh, and reports whether
 * the table has any rows. Every call gets the Dao afresh and rethrows SQLException as
 * RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;

import java.sql.SQLException;
import java.util.List;

public final class SaleStageDao {
	private static Dao<SaleStage, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(SaleStage.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static SaleStage getById(int id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static void refresh(SaleStage saleStage) {
		try {
			// Overwrites the object's fields with the stored values for its id, dropping unsaved
			// edits.
			getDao().refresh(saleStage);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static SaleStage[] getAll() {
		try {
			List<SaleStage> saleStages = getDao().queryForAll();
			// The array is sized to the list, so toArray fills it instead of allocating another;
			// an empty table gives a zero-length array.
			return saleStages.toArray(new SaleStage[saleStages.size()]);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static boolean isEmpty() {
		try {
			// countOf counts the table's rows without loading them, and the result is true only
			// for a count of zero.
			return getDao().countOf() == 0;
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
