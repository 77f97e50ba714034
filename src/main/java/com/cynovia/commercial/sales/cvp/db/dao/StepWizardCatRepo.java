/*
 * Read access to StepWizardCAT rows: getAll returns them sorted by ascending sortId, and isEmpty
 * reports whether the table has no rows. A SQL error comes back as a RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;

import java.sql.SQLException;
import java.util.List;

public final class StepWizardCatRepo {

	private static Dao<StepWizardCAT, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(StepWizardCAT.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}

	public static StepWizardCAT[] getAll() {
		try {
			List<StepWizardCAT> cats = getDao().queryBuilder().orderBy("sortId", true).query();
			return cats.toArray(new StepWizardCAT[cats.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Uses a COUNT query, so no rows are loaded.
	 */
	public static boolean isEmpty() {
		try {
			return getDao().countOf() == 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
