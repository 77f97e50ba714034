/*
 * Queries MySurvey rows by the value of their isChecklist flag, either loading them as an array or
 * only counting them. Both methods build a one-clause Where on a fresh query builder and rethrow
 * SQLException as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;

import java.sql.SQLException;

public final class MySurveyDao {
	public static Dao<MySurvey, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(MySurvey.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static MySurvey[] getAllByChecklist(boolean isChecklist) {
		try {
			// A new builder per call keeps clauses from earlier calls out of this query.
			Where<MySurvey, Integer> where = getDao().queryBuilder().where();
			where.eq("isChecklist", isChecklist);
			return where.query().toArray(new MySurvey[] {});
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static long countByChecklist(boolean isChecklist) {
		try {
			Where<MySurvey, Integer> where = getDao().queryBuilder().where();
			where.eq("isChecklist", isChecklist);
			// countOf runs a COUNT over the same condition instead of loading the rows.
			return where.countOf();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
