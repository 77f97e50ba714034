/*
 * Serves localized category names from one shared LocalizedStringCache filled from every
 * CategoryI18n row. getName fills the cache lazily the first time it finds it empty, and reload
 * clears it and refills it from the whole table. An empty CategoryI18n table makes reload throw.
 */
package com.cynovia.commercial.sales.cvp.db.dao.lang;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.util.LocalizedStringCache;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.db.models.lang.CategoryI18n;

import java.sql.SQLException;
import java.util.Iterator;

public final class CategoryI18nCache {
    /**
     * Shared by all callers; getName also uses it as the lock for its empty check.
     */
    private static LocalizedStringCache cache = new LocalizedStringCache();

    public static Dao<CategoryI18n, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(CategoryI18n.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getName(CVPLocale locale, int id) {
        synchronized (cache) {
            // Check and reload run under the cache's monitor so two first callers do not both fill
            // it.
            if (cache.isEmpty()) {
                reload();
            }
        }
        return cache.getString(locale, id);
    }

    public static void reload() {
        cache.clear();
        try {
            // This throws after the cache has already been cleared, so the cache stays empty and
            // the next getName tries the reload again.
            if (getDao().countOf() == 0) {
                throw new RuntimeException("No CategoryI18n ??");
            }
            Iterator<CategoryI18n> it = getDao().queryForAll().iterator();
            while (it.hasNext()) {
                CategoryI18n i18n = it.next();
                try {
                    // Each row adds one entry keyed by its locale and category id.
                    cache.put2(i18n.getLocale(), i18n.getCategoryId(), i18n.getName());
                } catch (Exception e) {
                }
            }
        } catch (SQLException e2) {
            throw new RuntimeException(e2);
        }
    }

    public static boolean isEmpty() {
        try {
            // Counts rows in the table, not entries in the cache.
            return getDao().countOf() == 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
