/*
 * Copies the fields of one HsseOtherRule that the carousel views need, and decides once whether
 * the rule is a video. A rule counts as a video only when its preview MIME type maps to the
 * extension mp4. In that case the video path, the value from MediaUtil.getVideoDuration and the
 * preview meta title are kept, and the preview path stays null. Otherwise the video path is null
 * and the preview path is kept.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules;

import android.content.Context;
import android.net.Uri;

import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.util.MediaUtil;
import com.cynovia.commercial.sales.cvp.util.MimeExtensions;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

public final class SafetyRuleData {
    private String videoTitle;
    private String videoFilePath;
    /**
     * Holds the string returned by MediaUtil.getVideoDuration for video rules and an empty string
     * for others; SafetyRuleView shows it as the video time text.
     */
    private String videoUri;
    private String previewFilePath;
    private String title;
    private String description;
    private String documentFilePath;
    private boolean documentIsExternalLink;
    private int order;
    private int googleAnalyticsId;
    private String googleAnalyticsTitle;
    private Context context;

    public SafetyRuleData(Context context, HsseOtherRule rule) {
        this.context = context;

        // Set video.
        String extension = rule.getContentPreviewMimeType() == null ? null : MimeExtensions.getExtension(rule.getContentPreviewMimeType());
        // A null MIME type skips the lookup and takes the non-video branch, as does any extension
        // other than mp4.
        if (extension != null && extension.equals("mp4")) {
            videoFilePath = rule.getVideoFilePath();
            videoUri = MediaUtil.getVideoDuration(context, Uri.fromFile(StorageFiles.getHsseFileByName(rule.getVideoFilePath())));
            videoTitle = rule.getContentPreviewMetaTitle();
        } else {
            videoFilePath = null;
            // SafetyRuleView.bind reads a null preview path as a sign to build a thumbnail from
            // the video file, so only this branch sets it.
            previewFilePath = rule.getPreviewFilePath();
            videoUri = "";
            videoTitle = "";
        }

        title = rule.getContentTitle();
        description = rule.getContentDescription();
        documentFilePath = rule.getDocumentFilePath();
        documentIsExternalLink = rule.isContentDocumentIsExternalLink();
        order = rule.getOrder();
        googleAnalyticsId = rule.getGoogleAnalyticsId();
        googleAnalyticsTitle = rule.getGoogleAnalyticsTitle();
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getPreviewFilePath() { return previewFilePath; }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDocumentFilePath() {
        return documentFilePath;
    }

    public boolean isDocumentExternalLink() {
        return documentIsExternalLink;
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
