/*
 * Serves localized tag names from a shared LocalizedStringCache loaded from every TagI18n row.
 * getName reloads under the cache's lock when it finds the cache empty, and reload clears the
 * cache, then refills it from the table. isEmpty checks the table itself, not the cache.
 */
package com.cynovia.commercial.sales.cvp.db.dao.lang;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.util.LocalizedStringCache;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.db.models.lang.TagI18n;

import java.sql.SQLException;
import java.util.Iterator;

public final class TagI18nCache {
    private static LocalizedStringCache cache = new LocalizedStringCache();

    public static Dao<TagI18n, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(TagI18n.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getName(CVPLocale locale, int id) {
        synchronized (cache) {
            // Locking on the cache keeps two first callers from both running reload.
            if (cache.isEmpty()) {
                reload();
            }
        }
        return cache.getString(locale, id);
    }

    public static void reload() {
        cache.clear();
        try {
            if (getDao().countOf() == 0) {
                // An empty table is only reported with a printed stack trace; loading goes on and
                // adds nothing, so the cache stays empty.
                new Exception("No TagI18n ??").printStackTrace();
            }
            Iterator<TagI18n> it = getDao().queryForAll().iterator();
            while (it.hasNext()) {
                TagI18n i18n = it.next();
                // There is no per-row catch here, so any exception raised while adding a row
                // propagates out of reload.
                cache.put2(i18n.getLocale(), i18n.getTagId(), i18n.getName());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isEmpty() {
        try {
            // True only when the TagI18n table has zero rows, whatever the cache holds.
            return getDao().countOf() == 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
