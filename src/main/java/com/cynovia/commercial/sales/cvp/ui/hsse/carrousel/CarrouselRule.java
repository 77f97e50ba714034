/*
 * Holds what the carrousel reads from one HsseRule: the data file name that StorageFiles resolves
 * for the slot images, the title shown as center text, and the analytics id and title that are
 * joined for tracking.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.carrousel;

import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;

public final class CarrouselRule {

    private Context context;

    private String dataFileName;
    private String contentTitle;
    private int order;
    private int  googleAnalyticsId;
    private String googleAnalyticsTitle;

    /**
     * rule must be non-null. Each of its getters is read once here, and later calls return these
     * stored values.
     */
    public CarrouselRule(Context context ,HsseRule rule) {
        this.context = context;
        contentTitle = rule.getContentTitle();
        dataFileName = rule.getDataFileName();
        order = rule.getOrder();
        googleAnalyticsId = rule.getGoogleAnalyticsId();
        googleAnalyticsTitle = rule.getGoogleAnalyticsTitle();
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public int getOrder() {
        return order;
    }

    public int getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }

    public String getGoogleAnalyticsTitle() {
        return googleAnalyticsTitle;
    }
}
