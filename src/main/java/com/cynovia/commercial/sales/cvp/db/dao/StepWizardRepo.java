/*
 * Read access to StepWizard rows: getAll returns every row in the order the database gives,
 * without sorting, and isEmpty reports whether the table has no rows.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;

import java.sql.SQLException;
import java.util.List;

public final class StepWizardRepo {
	private static Dao<StepWizard, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(StepWizard.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}

	public static StepWizard[] getAll() {
		try {
			List<StepWizard> resources = getDao().queryForAll();
			return resources.toArray(new StepWizard[resources.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * countOf runs a COUNT query, so no rows are loaded.
	 */
	public static boolean isEmpty() {
		try {
			return getDao().countOf() == 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
