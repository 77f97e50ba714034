/*
 * Static lookups for HsseRule rows, by backend id or by owning Hsse, through the ORMLite DAO from
 * DatabaseManager. Checked SQL failures are rethrown as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.dao.hsse;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class HsseRuleRepository {
    private static Dao<HsseRule, Integer> hsseRuleDao() {
        try {
            return DatabaseManager.getDao2(HsseRule.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static HsseRule getByBackendId(int id) {
        try {
            // Only the first row matching the backend id is returned; none gives null.
            List<HsseRule> rules = hsseRuleDao().queryBuilder().where().eq("backendId", id).query();
            if (rules == null || rules.size() <= 0) {
                return null;
            }
            return rules.get(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<HsseRule> getByHsse(Hsse hsse) {
        try {
            // Filters on the hsse_id column with the parent's id, so hsse must not be null; an
            // empty result becomes a new empty list, never null.
            List<HsseRule> rules = hsseRuleDao().queryBuilder().where().eq("hsse_id", hsse.getId()).query();
            if (rules == null || rules.size() <= 0) {
                return new ArrayList<>();
            }
            return rules;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
