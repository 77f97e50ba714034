/*
 * Loads Hsse rows and, for the WithRules methods, attaches both rule lists by querying
 * HsseRuleRepository and HsseOtherRuleRepository with each loaded row. getByBackendId sets no rule
 * lists at all, so callers needing rules must use the WithRules variant. Checked SQL failures come
 * back as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.dao.hsse;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;

import java.sql.SQLException;
import java.util.List;

public final class HsseRepository {
    private static Dao<Hsse, Integer> hsseDao() {
        try {
            return DatabaseManager.getDao2(Hsse.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Hsse[] getAllWithRules() {
        try {
            List<Hsse> all = hsseDao().queryForAll();
            // Two rule queries run per Hsse on top of the one load, so a table of three rows costs
            // seven queries in all.
            for (Hsse it : all) {
                it.setHsseRules(HsseRuleRepository.getByHsse(it));
                it.setHsseOtherRules(HsseOtherRuleRepository.getByHsse(it));
            }
            // The array keeps the order queryForAll returned, and an empty table gives an empty
            // array.
            return (Hsse[]) all.toArray(new Hsse[all.size()]);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Hsse getByBackendId(int id) {
        try {
            // The first match is returned, and no match gives null.
            List<Hsse> hsses = hsseDao().queryBuilder().where().eq("backendId", id).query();
            if (hsses == null || hsses.size() <= 0) {
                return null;
            }
            return hsses.get(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Hsse getWithRulesByBackendId(int id) {
        try {
            List<Hsse> hsses = hsseDao().queryBuilder().where().eq("backendId", id).query();
            if (hsses == null || hsses.size() <= 0) {
                return null;
            }
            // Rules are attached only after a match is found, so an unknown id costs a single
            // query and returns null.
            Hsse hsse = hsses.get(0);
            hsse.setHsseRules(HsseRuleRepository.getByHsse(hsse));
            hsse.setHsseOtherRules(HsseOtherRuleRepository.getByHsse(hsse));
            return hsse;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isEmpty() {
        try {
            // True only when the Hsse table holds zero rows; rule tables are not counted.
            return hsseDao().countOf() == 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
