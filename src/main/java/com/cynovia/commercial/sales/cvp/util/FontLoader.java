package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by the names the views use ("Bold", "Heavy", "Medium", ...), loaded once each from
 * assets/fonts/<name>.ttf. A name with no font file falls back to the system default typeface.
 */
public final class FontLoader {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface loadTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                Log.w("FontLoader", "No font " + name, e);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
