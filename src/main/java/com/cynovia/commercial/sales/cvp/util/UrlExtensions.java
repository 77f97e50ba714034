package com.cynovia.commercial.sales.cvp.util;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;

import java.util.Locale;

/**
 * Document types of links: a YouTube link or a plain web link.
 */
public final class UrlExtensions {

    public static String getExtension(String url) {
        return YoutubeUtils.isYoutubeUrl(url) ? AbstractDocument.YOUTUBE_LINK : AbstractDocument.NORMAL_LINK;
    }

    /** A YouTube link, or a link straight to an mp4 file. */
    public static boolean isVideoUrl(String url) {
        return YoutubeUtils.isYoutubeUrl(url)
                || (url != null && url.toLowerCase(Locale.ENGLISH).split("[?#]")[0].endsWith(".mp4"));
    }
}
