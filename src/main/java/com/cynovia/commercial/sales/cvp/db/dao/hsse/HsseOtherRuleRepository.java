/*
 * Static lookups for HsseOtherRule rows, either by backend id or by the owning Hsse, through the
 * ORMLite DAO taken from DatabaseManager. A checked SQLException from getting the DAO or running
 * the query is rethrown as a RuntimeException, so callers never handle checked exceptions.
 */
package com.cynovia.commercial.sales.cvp.db.dao.hsse;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class HsseOtherRuleRepository {
    /**
     * Asked from DatabaseManager on every call, so each public method starts by getting the DAO.
     */
    private static Dao<HsseOtherRule, Integer> hsseOtherRuleDao() {
        try {
            return DatabaseManager.getDao2(HsseOtherRule.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static HsseOtherRule getByBackendId(int id) {
        try {
            // When several rows share the backend id only the first returned is used, and no match
            // gives null.
            List<HsseOtherRule> rules = hsseOtherRuleDao().queryBuilder().where().eq("backendId", id).query();
            if (rules == null || rules.size() <= 0) {
                return null;
            }
            return rules.get(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<HsseOtherRule> getByHsse(Hsse hsse) {
        try {
            // Matches the hsse_id column against the parent's id, so hsse must be non-null; no
            // rows gives a fresh empty list instead of null.
            List<HsseOtherRule> rules = hsseOtherRuleDao().queryBuilder().where().eq("hsse_id", hsse.getId()).query();
            if (rules == null || rules.size() <= 0) {
                return new ArrayList<>();
            }
            return rules;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
