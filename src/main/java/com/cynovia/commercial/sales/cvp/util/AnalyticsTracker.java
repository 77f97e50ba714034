/*
 * Each public method builds a hit from a kind word and its fields, resolving string resource ids
 * through the application context first. hit writes each one as a single log line. Custom
 * dimensions persist in a shared sorted map across calls and are appended to every later hit.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.app.Activity;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;

import java.util.Map;
import java.util.TreeMap;

/**
 * Screen and event tracking in the Google-Analytics shape the callers use. No analytics service
 * is wired in here, so every hit goes to the log ("Analytics" tag) with the custom dimensions set
 * so far.
 */
public final class AnalyticsTracker {

    /**
     * The map is sorted by index and guarded by its own lock, which setCustomDimension and hit
     * both take.
     */
    private static final Map<Integer, String> dimensions = new TreeMap<>();

    private static String text(int resId) {
        return CvpApplication.getAppContext().getString(resId);
    }

    /**
     * Fields are joined with " | " and the map is printed after a space. With dimension 2 set to
     * a, hit("screen", "Home") logs screen | Home {2=a}, and a null field prints as null.
     */
    private static void hit(String kind, Object... fields) {
        StringBuilder sb = new StringBuilder(kind);
        for (Object field : fields) {
            sb.append(" | ").append(field);
        }
        synchronized (dimensions) {
            // Printing the map under the lock keeps it from changing mid-print.
            Log.i("Analytics", sb.append(" ").append(dimensions).toString());
        }
    }

    public static void setCustomDimension(int index, String value) {
        synchronized (dimensions) {
            dimensions.put(index, value);
        }
    }

    /**
     * Only logs the role and leaves the dimension map unchanged.
     */
    public static void syncTrackingDimensions(String role) {
        hit("dimensions", role);
    }

    public static void trackUserRole(String role, String platform) {
        hit("user role", role, platform);
    }

    public static void trackScreen(int screenRes) {
        trackScreenName(text(screenRes));
    }

    public static void trackScreenName(String screen) {
        hit("screen", screen);
    }

    public static void trackEvent(String category, String action, String label, String value) {
        hit("event", category, action, label, value);
    }

    /**
     * Each resource id must exist, because getString throws Resources.NotFoundException otherwise.
     */
    public static void trackEventByResources(int categoryRes, int actionRes, int labelRes, String value) {
        trackEvent(text(categoryRes), text(actionRes), text(labelRes), value);
    }

    public static void trackEventWithValue(String category, String action, String label, Long value) {
        hit("event", category, action, label, value);
    }

    public static void trackNonInteractionEvent() {
        hit("non-interaction event");
    }

    /**
     * Logs the block's type and name and the simple class name of the activity sharing it.
     */
    public static void trackBlockShare(Block block, Activity activity) {
        hit("block share", block.getType(), block.getName(), activity.getClass().getSimpleName());
    }

    public static void trackHsseSplash() {
        hit("hsse", "splash");
    }

    /**
     * Unlike trackHsseEvent, this logs no category, only the action, label and value.
     */
    public static void trackHsseLabelEvent(int actionRes, int labelRes, String value) {
        hit("hsse event", text(actionRes), text(labelRes), value);
    }

    public static void trackHsseEvent(int categoryRes, int actionRes, int labelRes, String value) {
        hit("hsse event", text(categoryRes), text(actionRes), text(labelRes), value);
    }

    public static void trackHsseEventByResource(int sectionRes, int actionRes, String label) {
        hit("hsse event", text(sectionRes), text(actionRes), label);
    }

    public static void trackHsseTimeReading(int sectionRes, String rule, long millis) {
        hit("hsse timing", text(sectionRes), rule, millis);
    }

    public static void trackHsseTimeTrack(long millis) {
        hit("hsse timing", millis);
    }

    public static void trackHsseSafetyRule(int sectionRes, int labelRes, String title, long millis) {
        hit("hsse timing", text(sectionRes), text(labelRes), title, millis);
    }
}
