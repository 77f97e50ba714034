/*
 * Looks up DMT rows by id through ORMLite and wraps SQLException in RuntimeException; getDao is
 * public so other code can build its own queries on the same Dao.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;

import java.sql.SQLException;

public final class DMTDao {
    public static Dao<DMT, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(DMT.class);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static DMT getById(int id) {
        try {
            // Returns null if no DMT row has this id.
            return getDao().queryForId(id);
        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }
    }
}
