/*
 * Holds one locale record (name, display name, language and country codes, sort order, default
 * flag) and renders it as a "ll_CC" or "ll-CC" string or as a java.util.Locale. Equality, string
 * matching and, when both codes are set, the hash code all come from the underscore form produced
 * by toString, so name, display name and sort order play no part in them. Ordering through
 * compareTo uses only sortOrder. Both codes must be set before toString, toStringGuides, equals or
 * the string matchers are called.
 */
package com.cynovia.commercial.sales.cvp.db.models.lang;

import java.util.Locale;

/**
 * DB Locale
 */
public class CVPLocale implements Comparable<CVPLocale> {
    private String name;
    private String displayName;
    private String languageCode;
    private String countryCode;
    private int sortOrder;
    private boolean isDefault;

    public CVPLocale() {
    }

    public Locale toJavaLocale() {
        // Java uses the legacy code "in" for Indonesian
        String languageCode = this.languageCode; // don't change field
        if ("id".equals(this.languageCode)) {
            languageCode = "in";
        }

        // Only the language code is remapped here; the country passes through, so "ko"/"KP" gives
        // a Locale of ko_KP while toString gives "ko_KR".
        return new Locale(languageCode, countryCode);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    @Override
    public String toString() {
        String cc = countryCode;

        if ("KP".equalsIgnoreCase(cc)) {
            // special case, KP -> KR
            cc = "KR";
        }

        // Locale.ENGLISH keeps the case mapping independent of the device locale; for example,
        // "EN" and "gb" become "en_GB".
        return languageCode.toLowerCase(Locale.ENGLISH) + "_" + cc.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Same remapping and casing as toString, joined with a hyphen, e.g. "en-GB".
     */
    public String toStringGuides() {
        String cc = countryCode;

        if ("KP".equalsIgnoreCase(cc)) {
            // special case, KP -> KR
            cc = "KR";
        }

        return languageCode.toLowerCase(Locale.ENGLISH) + "-" + cc.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public boolean equals(Object obj) {
        // Because the strings are compared, codes differing only in case, or KP against KR for the
        // same language, count as equal.
        return obj instanceof CVPLocale && toString().equals(obj.toString());
    }

    public boolean equalsString(String modalLocale) {
        // Case-insensitive, so "EN_gb" matches en/GB, but the hyphen form "en-GB" never matches.
        return toString().equalsIgnoreCase(modalLocale);
    }

    public boolean oneOf(String... locale) {
        // Stops at the first match; with no arguments the result stays false.
        boolean res = false;

        for (String l : locale) {
            if (equalsString(l)) {
                res = true;
                break;
            }
        }

        return res;
    }

    @Override
    public int compareTo(CVPLocale another) {
        // A null argument yields -1; equal sort orders yield 0 even for different locales.
        int res = -1;

        if (another != null) {
            if (this.sortOrder == another.getSortOrder()) {
                res = 0;
            } else if (this.sortOrder < another.getSortOrder()) {
                res = -1;
            } else {
                res = 1;
            }
        }

        return res;
    }


    @Override
    public int hashCode() {
        // Returning 0 keeps hashing an incomplete record from reaching toString; equal toString
        // values still give equal hashes.
        if (languageCode == null || countryCode == null) {
            return 0;
        }
        return toString().hashCode();
    }
}
