/*
 * Maps a JSON array of locale objects to CVPLocale entities, keeping the array order.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parser.locale;

import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocaleParser {

    public static List<CVPLocale> parse(JSONArray jsonLocales) throws JSONException {

        List<CVPLocale> locales = new ArrayList<CVPLocale>();
        // Each element must be an object or getJSONObject throws. The fields inside are all
        // optional and default to an empty string for text, 0 for sort_order and false for
        // is_default, so an entry {} still yields a locale.
        for (int i = 0; i < jsonLocales.length(); i++) {
            JSONObject jsonlocaleItem = jsonLocales.getJSONObject(i);
            CVPLocale locale = new CVPLocale();
            locale.setName(jsonlocaleItem.optString("name"));
            locale.setDisplayName(jsonlocaleItem.optString("display_name"));
            locale.setLanguageCode(jsonlocaleItem.optString("language_code"));
            locale.setCountryCode(jsonlocaleItem.optString("country_code"));
            locale.setSortOrder(jsonlocaleItem.optInt("sort_order"));
            locale.setIsDefault(jsonlocaleItem.optBoolean("is_default", false));
            locales.add(locale);
        }

        return locales;
    }

}
