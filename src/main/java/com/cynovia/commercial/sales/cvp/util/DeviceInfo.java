/*
 * Caches display size, density, a tablet flag and the app version name in static fields, which
 * init(Context) fills and static getters read. Every getter returns its default value (0, false or
 * null) until init runs. dpToPx is the one member that computes from the context it is given
 * rather than from the cache.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * DeviceInfo provides with device information like width, height, etc.
 *
 */
public final class DeviceInfo {

    private static int screenWidth;
    private static int screenHeight;
    private static float density;
    private static String versionName;
    private static boolean tablet;

    public static void init(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = outMetrics.density;

        int widthPixels = outMetrics.widthPixels;
        int heightPixels = outMetrics.heightPixels;

        // smallest screen side in dp decides whether the device counts as a tablet
        float minDp = Math.min(widthPixels / density, heightPixels / density);
        if (minDp > 720) {
            tablet = true;
        } else if (minDp > 600) {
            tablet = false;
        }


        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "??";
        }
    }

    public static boolean isJenkinsBuild() {
        // Throws NullPointerException if init has not run, because versionName is still null.
        return versionName.startsWith("Jenkins");
    }

    /**
     * Uses the context's current display metrics rather than the cached density; for example, 10
     * dp at density 2.0 gives 20.0 px.
     */
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getDensity() {
        return density;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static String getVersionName() {
        return versionName;
    }
}
