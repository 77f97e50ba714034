/*
 * Small string helpers that tolerate null input.
 */
package com.cynovia.commercial.sales.cvp.util;

import com.cynovia.commercial.sales.cvp.db.models.Tag;

/**
 * TextHelper is a class to make text operations
 *
 */

public final class TextHelper {

    /**
     * Returns false when either side is null, including when both are null.
     */
    public static boolean equalsSafe(String s1, String s2) {
        return s1 != null && s2 != null && s1.equals(s2);
    }

    /**
     * Skips null tags and separates names with newlines, so (A, null, B) gives "A\nB"; null or
     * empty input gives an empty string.
     */
    public static String joinTagNames(Tag... tags) {
        StringBuilder sb = new StringBuilder();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(tag.getName());
                }
            }
        }
        return sb.toString();
    }
}
