/*
 * Fetches OfferPlanningTool rows by id through a private ORMLite Dao and turns SQLException into
 * RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningTool;

import java.sql.SQLException;

public final class OfferPlanningToolDao {
    private static Dao<OfferPlanningTool, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(OfferPlanningTool.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static OfferPlanningTool getById(int id) {
        try {
            // Yields null when no row has the id, so callers must check the result.
            return getDao().queryForId(id);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }
}
