package com.cynovia.commercial.sales.cvp.util;

import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names by id and locale. Locales are matched without case ("en_GB" and "en_gb" are one key); a
 * name missing in the asked locale falls back to the default locale, then to any locale.
 */
public final class LocalizedStringCache {

    private final Map<Integer, Map<String, String>> names = new HashMap<>();

    private static String key(String locale) {
        return locale == null ? "" : locale.toLowerCase(Locale.ENGLISH);
    }

    public synchronized void clear() {
        names.clear();
    }

    public synchronized boolean isEmpty() {
        return names.isEmpty();
    }

    public synchronized void put2(String locale, int id, String name) {
        Map<String, String> byLocale = names.get(id);
        if (byLocale == null) {
            byLocale = new HashMap<>();
            names.put(id, byLocale);
        }
        byLocale.put(key(locale), name);
    }

    /** Null when no name is stored for the id. */
    public synchronized String getString(CVPLocale locale, int id) {
        Map<String, String> byLocale = names.get(id);
        if (byLocale == null || byLocale.isEmpty()) return null;
        String name = byLocale.get(key(locale.toString()));
        if (name == null) name = byLocale.get(key(LocaleManager.getDefaultLocale().toString()));
        return name != null ? name : byLocale.values().iterator().next();
    }
}
