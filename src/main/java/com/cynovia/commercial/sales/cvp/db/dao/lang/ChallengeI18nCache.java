/*
 * Serves localized challenge names from a shared LocalizedStringCache built from every
 * ChallengeI18n row. getName triggers reload when the cache is empty, and reload clears the cache
 * and then reads the whole table.
 */
package com.cynovia.commercial.sales.cvp.db.dao.lang;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.util.LocalizedStringCache;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.db.models.lang.ChallengeI18n;

import java.sql.SQLException;
import java.util.Iterator;

public final class ChallengeI18nCache {
    private static LocalizedStringCache cache = new LocalizedStringCache();

    public static Dao<ChallengeI18n, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(ChallengeI18n.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getName(CVPLocale locale, int id) {
        synchronized (cache) {
            // The empty check and the reload happen under the cache's lock, so only the first
            // caller to find it empty fills it.
            if (cache.isEmpty()) {
                reload();
            }
        }
        return cache.getString(locale, id);
    }

    public static void reload() {
        cache.clear();
        try {
            // There is no row-count check here, so an empty table simply leaves the cache empty
            // and a later getName that finds it empty reloads again.
            Iterator<ChallengeI18n> it = getDao().queryForAll().iterator();
            while (it.hasNext()) {
                ChallengeI18n i18n = it.next();
                try {
                    // Keyed by locale and challenge id, one entry per row.
                    cache.put2(i18n.getLocale(), i18n.getChallengeId(), i18n.getName());
                } catch (Exception e) {
                }
            }
        } catch (SQLException e2) {
            throw new RuntimeException(e2);
        }
    }
}
