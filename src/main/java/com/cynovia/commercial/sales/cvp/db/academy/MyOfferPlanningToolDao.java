/*
 * Loads MyOfferPlanningTool rows by id and reloads an existing instance in place, both through a
 * private Dao getter, and turns SQLExceptions into RuntimeExceptions.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningTool;

import java.sql.SQLException;

public final class MyOfferPlanningToolDao {
    private static Dao<MyOfferPlanningTool, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(MyOfferPlanningTool.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static MyOfferPlanningTool getById(int id) {
        try {
            // Returns null when no row carries this id.
            return getDao().queryForId(id);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * refresh copies the stored row with the object's id back into its fields, so any unsaved
     * changes on the instance are discarded.
     */
    public static void refresh(MyOfferPlanningTool myOfferPlanningTool) {
        try {
            getDao().refresh(myOfferPlanningTool);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }
}
