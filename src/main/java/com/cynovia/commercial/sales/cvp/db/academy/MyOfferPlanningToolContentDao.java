/*
 * Reads MyOfferPlanningToolContent rows by id through ORMLite and rethrows every SQLException
 * wrapped in a RuntimeException; the public getDao lets other code run custom queries on the same
 * table.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;

import java.sql.SQLException;

public final class MyOfferPlanningToolContentDao {
    public static Dao<MyOfferPlanningToolContent, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(MyOfferPlanningToolContent.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static MyOfferPlanningToolContent getById(int id) {
        try {
            // Yields null when the id is unknown.
            return getDao().queryForId(id);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }
}
