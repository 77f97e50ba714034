/*
 * Maps one database row, through ORMLite annotations, for a rule entry that belongs to a parent
 * Hsse, and decides how the row is synced and which media files must be fetched. Sync callers pass
 * a BulkBatch. syncCreate queues an insert, syncUpdate looks up the stored row by backendId and
 * queues an insert or an update, and syncDelete queues a delete and removes the local files.
 * getResourcesToDownload compares the stored row and local storage, then returns VersionedFileName
 * entries for the preview (video or image) and the PDF document. The file-path getters build the
 * local names that the existence checks and deletions use, with the same video, preview and
 * document prefixes that the download entries get.
 */
package com.cynovia.commercial.sales.cvp.db.models.hsse;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseOtherRuleRepository;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.util.MimeExtensions;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.VersionedFileName;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "hsseOtherRule")
public class HsseOtherRule implements ResourceObject<HsseOtherRule> {

    /**
     * Local primary key generated by the database; it is separate from backendId, which is the key
     * used to match incoming data against stored rows.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    int backendId;
    @DatabaseField
    String type;
    @DatabaseField
    int order;
    @DatabaseField
    String contentTitle;
    @DatabaseField
    String contentDescription;
    @DatabaseField
    String contentPreviewMimeType;
    @DatabaseField
    String contentPreviewUrl;
    @DatabaseField
    String contentPreviewMetaTitle;
    @DatabaseField
    String contentPreviewMetaDuration;
    @DatabaseField
    String contentPreviewMetaPreview;
    @DatabaseField
    boolean contentDocumentIsExternalLink;
    @DatabaseField
    String contentDocumentUrl;
    /**
     * Change marker for the record: sync and download decisions only compare it for inequality
     * with the stored value, so any different value counts as a change.
     */
    @DatabaseField
    long dateUpdated;
    @DatabaseField
    long dateCreated;
    @DatabaseField
    int googleAnalyticsId;
    @DatabaseField
    String googleAnalyticsTitle;

    /**
     * Stored as the hsse_id foreign column; together with id it is the only state used by equals
     * and hashCode.
     */
    @DatabaseField(columnName = "hsse_id", foreign = true)
    private Hsse hsse;

    /**
     * No-argument constructor that ORMLite uses to build instances when it reads rows.
     */
    public HsseOtherRule() {
    }

    /**
     * Builds an entry without the three preview meta fields, so they stay null.
     */
    public HsseOtherRule(Hsse hsse, int backendId, String type, int order, String contentTitle, String contentDescription, String contentPreviewMimeType, String contentPreviewUrl, boolean contentDocumentIsExternalLink, String contentDocumentUrl, long dateUpdated, long dateCreated, int googleAnalyticsId, String googleAnalyticsTitle) {
        this.backendId = backendId;
        this.type = type;
        this.order = order;
        this.contentTitle = contentTitle;
        this.contentDescription = contentDescription;
        this.contentPreviewMimeType = contentPreviewMimeType;
        this.contentPreviewUrl = contentPreviewUrl;
        this.contentDocumentIsExternalLink = contentDocumentIsExternalLink;
        this.contentDocumentUrl = contentDocumentUrl;
        this.dateUpdated = dateUpdated;
        this.dateCreated = dateCreated;
        this.googleAnalyticsId = googleAnalyticsId;
        this.googleAnalyticsTitle = googleAnalyticsTitle;
        this.hsse = hsse;
    }

    public HsseOtherRule(Hsse hsse, int backendId, String type, int order, String contentTitle, String contentDescription, String contentPreviewMimeType, String contentPreviewUrl, String contentPreviewMetaTitle, String contentPreviewMetaDuration, String contentPreviewMetaPreview, boolean contentDocumentIsExternalLink, String contentDocumentUrl, long dateUpdated, long dateCreated, int googleAnalyticsId, String googleAnalyticsTitle) {
        this.backendId = backendId;
        this.type = type;
        this.order = order;
        this.contentTitle = contentTitle;
        this.contentDescription = contentDescription;
        this.contentPreviewMimeType = contentPreviewMimeType;
        this.contentPreviewUrl = contentPreviewUrl;
        this.contentPreviewMetaTitle = contentPreviewMetaTitle;
        this.contentPreviewMetaDuration = contentPreviewMetaDuration;
        this.contentPreviewMetaPreview = contentPreviewMetaPreview;
        this.contentDocumentIsExternalLink = contentDocumentIsExternalLink;
        this.contentDocumentUrl = contentDocumentUrl;
        this.dateUpdated = dateUpdated;
        this.dateCreated = dateCreated;
        this.googleAnalyticsId = googleAnalyticsId;
        this.googleAnalyticsTitle = googleAnalyticsTitle;
        this.hsse = hsse;
    }

    @Override
    public void syncCreate(BulkBatch bulk) {
        bulk.insert(this);
    }

    /**
     * Upserts by backendId; timestampMs is not read. Example: the stored row has dateUpdated 100
     * and the incoming row has 100, so nothing is queued; with 101 an update is queued.
     */
    @Override
    public void syncUpdate(BulkBatch bulk, long timestampMs) {
        HsseOtherRule hsseOtherRule = HsseOtherRuleRepository
                .getByBackendId(backendId);
        // Copies the stored primary key onto this incoming instance so that bulk.update targets
        // the existing row and does not key on the default id 0.
        if (hsseOtherRule != null) id = hsseOtherRule.id;

        if (hsseOtherRule == null) {
            bulk.insert(this);
        } else if (hsseOtherRule.dateUpdated != dateUpdated) {
            bulk.update(this);
        }
    }

    /**
     * Queues the row delete, then removes whichever of the video, preview and document files exist
     * locally, each checked separately.
     */
    @Override
    public void syncDelete(BulkBatch bulk) {
        bulk.delete(this);

        if (StorageFiles.hasHsseFile(getVideoFilePath())) {
            StorageFiles.deleteHsseFile(getVideoFilePath());
        }
        if (StorageFiles.hasHsseFile(getPreviewFilePath())) {
            StorageFiles.deleteHsseFile(getPreviewFilePath());
        }
        if (StorageFiles.hasHsseFile(getDocumentFilePath())) {
            StorageFiles.deleteHsseFile(getDocumentFilePath());
        }

    }

    /**
     * Returns the files to fetch. If there is no stored row or dateUpdated has changed, both the
     * preview and the document are returned. If both files are absent, both are returned; if one
     * is absent, only that one is returned. If both are present, it returns null rather than an
     * empty list, so callers must handle null.
     */
    public List<VersionedFileName> getResourcesToDownload() {
        HsseOtherRule hsseOtherRule = HsseOtherRuleRepository
                .getByBackendId(backendId);

        if (hsseOtherRule == null) {
            return processResourcesToDownload();
        } else if (hsseOtherRule.dateUpdated != dateUpdated) {
            return processResourcesToDownload();
        } else if (!hsseVideoPreviewExist() && !hsseDocumentExist()) {
            return processResourcesToDownload();
        } else if (!hsseVideoPreviewExist()) {
            return processVideoPreviewToDownload();
        } else if (!hsseDocumentExist()) {
            return processDocumentToDownload();
        } else {
            return null;
        }
    }

    /**
     * Checks only the file that matches the preview type: the video path for mp4 and the preview
     * path for jpg or png. It returns false when the MIME type maps to no extension, and true for
     * any other extension, so unrecognised types never cause a download.
     */
    private boolean hsseVideoPreviewExist() {
        boolean result = true;
        String ext = MimeExtensions.getExtension(contentPreviewMimeType);
        if (ext != null) {
            if (ext.equals("mp4")) {
                result = StorageFiles.hasHsseFile(getVideoFilePath());
            } else if (ext.equals("jpg") || ext.equals("png")) {
                result = StorageFiles.hasHsseFile(getPreviewFilePath());
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * For an external link, getDocumentFilePath returns the URL itself, so this checks storage for
     * a file named after that URL.
     */
    private boolean hsseDocumentExist() {
        boolean result = StorageFiles.hasHsseFile(getDocumentFilePath());
        return result;
    }

    /**
     * Concatenates the preview and document lists; either list may be empty, so the result can be
     * empty but never null.
     */
    private List<VersionedFileName> processResourcesToDownload() {
        List<VersionedFileName> versionedFileNameList = new ArrayList<>();
        versionedFileNameList.addAll(processVideoPreviewToDownload());
        versionedFileNameList.addAll(processDocumentToDownload());
        return versionedFileNameList;
    }

    /**
     * Produces at most one entry. The prefix video is used for mp4 and preview for jpg or png; any
     * other extension, or none, yields an empty list.
     */
    private List<VersionedFileName> processVideoPreviewToDownload() {
        List<VersionedFileName> versionedFileNameList = new ArrayList<>();
        String ext = MimeExtensions.getExtension(contentPreviewMimeType);
        VersionedFileName versionedFileName = new VersionedFileName(backendId, MimeExtensions.getExtension
                (contentPreviewMimeType), contentPreviewUrl);
        if (ext != null) {
            if (ext.equals("mp4")) {
                versionedFileName.setPrefix("video");
                versionedFileNameList.add(versionedFileName);
            } else if (ext.equals("jpg")) {
                versionedFileName.setPrefix("preview");
                versionedFileNameList.add(versionedFileName);
            } else if (ext.equals("png")) {
                versionedFileName.setPrefix("preview");
                versionedFileNameList.add(versionedFileName);
            }
        }
        return versionedFileNameList;
    }

    /**
     * Only documents that are not external links are downloaded, always with the pdf extension and
     * the document prefix; external links yield an empty list.
     */
    private List<VersionedFileName> processDocumentToDownload() {
        List<VersionedFileName> versionedFileNameList = new ArrayList<>();
        if (!contentDocumentIsExternalLink) {
            VersionedFileName versionedFileName = new VersionedFileName(backendId, "pdf", contentDocumentUrl);
            versionedFileName.setPrefix("document");
            versionedFileNameList.add(versionedFileName);
        }
        return versionedFileNameList;
    }

    /**
     * Local name is prefix, underscore, backendId, dot and extension. For example, backendId 12
     * with an mp4 extension gives video_12.mp4.
     */
    public String getVideoFilePath() {
        return "video" + "_" + String.valueOf(backendId) + "." +
                MimeExtensions.getExtension(contentPreviewMimeType);
    }

    public String getPreviewFilePath() {
        return "preview" + "_" + String.valueOf(backendId) + "." +
                MimeExtensions.getExtension(contentPreviewMimeType);
    }

    /**
     * Hosted documents always get a pdf name, for example document_12.pdf for backendId 12;
     * external links use contentDocumentUrl as the path unchanged.
     */
    public String getDocumentFilePath() {
        String filePath = "";
        if (!contentDocumentIsExternalLink) {
            filePath = "document" + "_" + String.valueOf(backendId) + "." + "pdf";
        } else {
            filePath = contentDocumentUrl;
        }
        return filePath;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBackendId() {
        return backendId;
    }

    public void setBackendId(int backendId) {
        this.backendId = backendId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public String getContentPreviewMimeType() {
        return contentPreviewMimeType;
    }

    public void setContentPreviewMimeType(String contentPreviewMimeType) {
        this.contentPreviewMimeType = contentPreviewMimeType;
    }

    public String getContentPreviewUrl() {
        return contentPreviewUrl;
    }

    public void setContentPreviewUrl(String contentPreviewUrl) {
        this.contentPreviewUrl = contentPreviewUrl;
    }

    public String getContentPreviewMetaTitle() {
        return contentPreviewMetaTitle;
    }

    public void setContentPreviewMetaTitle(String contentPreviewMetaTitle) {
        this.contentPreviewMetaTitle = contentPreviewMetaTitle;
    }

    public String getContentPreviewMetaDuration() {
        return contentPreviewMetaDuration;
    }

    public void setContentPreviewMetaDuration(String contentPreviewMetaDuration) {
        this.contentPreviewMetaDuration = contentPreviewMetaDuration;
    }

    public String getContentPreviewMetaPreview() {
        return contentPreviewMetaPreview;
    }

    public void setContentPreviewMetaPreview(String contentPreviewMetaPreview) {
        this.contentPreviewMetaPreview = contentPreviewMetaPreview;
    }

    public boolean isContentDocumentIsExternalLink() {
        return contentDocumentIsExternalLink;
    }

    public void setContentDocumentIsExternalLink(boolean contentDocumentIsExternalLink) {
        this.contentDocumentIsExternalLink = contentDocumentIsExternalLink;
    }

    public String getContentDocumentUrl() {
        return contentDocumentUrl;
    }

    public void setContentDocumentUrl(String contentDocumentUrl) {
        this.contentDocumentUrl = contentDocumentUrl;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }

    public void setGoogleAnalyticsId(int googleAnalyticsId) {
        this.googleAnalyticsId = googleAnalyticsId;
    }

    public String getGoogleAnalyticsTitle() {
        return googleAnalyticsTitle;
    }

    public void setGoogleAnalyticsTitle(String googleAnalyticsTitle) {
        this.googleAnalyticsTitle = googleAnalyticsTitle;
    }

    public Hsse getHsse() {
        return hsse;
    }

    public void setHsse(Hsse hsse) {
        this.hsse = hsse;
    }

    /**
     * Identity is the local id plus the parent Hsse; backendId and the content fields are ignored,
     * so two unsaved instances with id 0 and the same parent compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HsseOtherRule that = (HsseOtherRule) o;

        if (id != that.id) return false;
        return !(hsse != null ? !hsse.equals(that.hsse) : that.hsse != null);

    }

    /**
     * Hashes the same two fields as equals, so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (hsse != null ? hsse.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HsseOtherRule{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", type='" + type + '\'' +
                ", order=" + order +
                ", contentTitle='" + contentTitle + '\'' +
                ", contentDescription='" + contentDescription + '\'' +
                ", contentPreviewMimeType='" + contentPreviewMimeType + '\'' +
                ", contentPreviewUrl='" + contentPreviewUrl + '\'' +
                ", contentPreviewMetaTitle='" + contentPreviewMetaTitle + '\'' +
                ", contentPreviewMetaDuration='" + contentPreviewMetaDuration + '\'' +
                ", contentPreviewMetaPreview='" + contentPreviewMetaPreview + '\'' +
                ", contentDocumentIsExternalLink=" + contentDocumentIsExternalLink +
                ", contentDocumentUrl='" + contentDocumentUrl + '\'' +
                ", dateUpdated=" + dateUpdated +
                ", dateCreated=" + dateCreated +
                ", googleAnalyticsId=" + googleAnalyticsId +
                ", googleAnalyticsTitle='" + googleAnalyticsTitle + '\'' +
                ", hsse=" + hsse +
                '}';
    }
}
