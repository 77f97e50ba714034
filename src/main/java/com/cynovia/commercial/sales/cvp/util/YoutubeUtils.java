package com.cynovia.commercial.sales.cvp.util;

import java.util.regex.Pattern;

/**
 * Recognises YouTube links (youtube.com, m.youtube.com, youtu.be), also inside shared text.
 */
public final class YoutubeUtils {

    private static final Pattern YOUTUBE = Pattern.compile(
            "(https?://)?([a-z0-9-]+\\.)?(youtube\\.com/(watch|embed/|v/|shorts/)|youtu\\.be/)\\S+",
            Pattern.CASE_INSENSITIVE);

    public static boolean isYoutubeUrl(String url) {
        return url != null && YOUTUBE.matcher(url).find();
    }
}
