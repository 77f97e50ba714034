package com.cynovia.commercial.sales.cvp.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extension for a MIME type, for the media types the app stores.
 */
public final class MimeExtensions {

    private static final Map<String, String> extensions = new HashMap<>();

    static {
        extensions.put("video/mp4", "mp4");
        extensions.put("image/jpeg", "jpg");
        extensions.put("image/jpg", "jpg");
        extensions.put("image/png", "png");
        extensions.put("application/pdf", "pdf");
        extensions.put("audio/mpeg", "mp3");
        extensions.put("audio/mp4", "m4a");
    }

    /** Null for an unknown or null type; parameters such as "; charset=" are ignored. */
    public static String getExtension(String mimeType) {
        if (mimeType == null) return null;
        return extensions.get(mimeType.split(";")[0].trim().toLowerCase(Locale.ENGLISH));
    }
}
