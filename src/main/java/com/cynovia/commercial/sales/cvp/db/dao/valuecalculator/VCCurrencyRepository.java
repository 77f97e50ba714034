/*
 * Static queries for VCCurrency rows through the ORMLite DAO from DatabaseManager: all currencies
 * sorted by label, one by unit with a fallback, one by symbol without a fallback, and an emptiness
 * check. Checked SQL failures are rethrown as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.dao.valuecalculator;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;

import java.sql.SQLException;
import java.util.List;

public final class VCCurrencyRepository {
    private static Dao<VCCurrency, Integer> currencyDao() {
        try {
            return DatabaseManager.getDao2(VCCurrency.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static VCCurrency[] getAll() {
        try {
            // The true argument sorts by label ascending, so labels A, C, B come back as A, B, C.
            List<VCCurrency> list = currencyDao().queryBuilder().orderBy("label", true).query();
            return (VCCurrency[]) list.toArray(new VCCurrency[list.size()]);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Falls back to the first currency when no currency has the given unit. */
    public static VCCurrency getByUnit(String unit) {
        try {
            // queryForFirst gives null when no row has this unit, which triggers the fallback.
            VCCurrency res = currencyDao().queryBuilder().where().eq("unit", unit).queryForFirst();
            if (res == null) {
                // No ordering is set, so the row counted as first is whatever the database returns
                // first; an empty table makes this null as well.
                return currencyDao().queryBuilder().queryForFirst();
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isEmpty() {
        try {
            // Any nonzero count means not empty.
            if (currencyDao().queryBuilder().countOf() != 0) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static VCCurrency getBySymbol(String symbol) {
        try {
            // Gives null when no currency has the symbol; unlike getByUnit there is no fallback.
            return currencyDao().queryBuilder().where().eq("symbol", symbol).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
