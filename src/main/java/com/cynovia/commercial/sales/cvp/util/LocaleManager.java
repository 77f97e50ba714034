package com.cynovia.commercial.sales.cvp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.locale.LocaleParser;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's locales, read from the bundled asset "locales.json" (the list LocaleParser reads), and
 * the chosen one, stored in CommonPrefs "Language" as CVPLocale.toString(). The locale of the last
 * academy sync is kept in CommonPrefs "AcademyLanguage".
 */
public final class LocaleManager {

    private static final String PREFS = "CommonPrefs";
    private static final String LANGUAGE = "Language";
    private static final String ACADEMY_LANGUAGE = "AcademyLanguage";

    private static List<CVPLocale> locales = new ArrayList<>();

    /** Loads the list in sort order and applies a stored choice to the app's resources. */
    public static void loadLocales(Context context) {
        try (InputStream in = context.getAssets().open("locales.json")) {
            List<CVPLocale> loaded = LocaleParser.parse(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            Collections.sort(loaded);
            locales = loaded;
        } catch (IOException | JSONException e) {
            Log.e("LocaleManager", "Locale list not loaded", e);
        }
        CVPLocale stored = findLocale(prefs(context).getString(LANGUAGE, ""));
        if (stored != null) {
            apply(stored, context);
        }
    }

    public static List<CVPLocale> getLocales() {
        return locales;
    }

    /** Case-insensitive match on the "ll_CC" form; null when the list has no such locale. */
    public static CVPLocale findLocale(String name) {
        for (CVPLocale locale : locales) {
            if (locale.equalsString(name)) {
                return locale;
            }
        }
        return null;
    }

    public static void saveLanguage(CVPLocale locale, Context context) {
        prefs(context).edit().putString(LANGUAGE, locale.toString()).commit();
        apply(locale, context);
    }

    /** The stored choice, else the device language if listed, else the default locale. */
    public static CVPLocale getCurrentLocale() {
        CVPLocale locale = findLocale(prefs(CvpApplication.getAppContext()).getString(LANGUAGE, ""));
        if (locale == null) {
            locale = findLocale(Locale.getDefault().toString());
        }
        return locale != null ? locale : getDefaultLocale();
    }

    /** The entry flagged is_default, else the first listed, else the device locale. */
    public static CVPLocale getDefaultLocale() {
        for (CVPLocale locale : locales) {
            if (locale.isDefault()) {
                return locale;
            }
        }
        if (!locales.isEmpty()) {
            return locales.get(0);
        }
        CVPLocale device = new CVPLocale();
        device.setLanguageCode(Locale.getDefault().getLanguage());
        device.setCountryCode(Locale.getDefault().getCountry());
        device.setDisplayName(Locale.getDefault().getDisplayName());
        return device;
    }

    /** The locale of the last academy sync; the default locale when none was synced. */
    public static CVPLocale loadAcademyLocale(Activity activity) {
        CVPLocale locale = findLocale(prefs(activity).getString(ACADEMY_LANGUAGE, ""));
        return locale != null ? locale : getDefaultLocale();
    }

    public static void saveAcademyLocale(Activity activity) {
        prefs(activity).edit().putString(ACADEMY_LANGUAGE, getCurrentLocale().toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void apply(CVPLocale locale, Context context) {
        Locale.setDefault(locale.toJavaLocale());
        for (Context target : new Context[]{context, context.getApplicationContext()}) {
            Resources resources = target.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale.toJavaLocale());
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
