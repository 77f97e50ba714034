/*
 * Converts dp to pixels, rounding to nearest: 16 dp at density 1.5 gives 24.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;

/**
 * Unit conversion for layout sizes.
 */
public final class DimensionUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
