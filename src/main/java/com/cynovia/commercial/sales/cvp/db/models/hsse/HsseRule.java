/*
 * Maps one database row, through ORMLite annotations, for a rule entry of a parent Hsse that has a
 * single preview file, and syncs it into the local table. Sync callers pass a BulkBatch:
 * syncCreate inserts, syncUpdate upserts by backendId when dateUpdated differs, and syncDelete
 * removes the row and its local file. getResourcesToDownload returns a single VersionedFileName,
 * or null when nothing needs fetching. Both the delete and the download check use getDataFileName
 * for the local file name.
 */
package com.cynovia.commercial.sales.cvp.db.models.hsse;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRuleRepository;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.util.MimeExtensions;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.VersionedFileName;

@DatabaseTable(tableName = "hsseRule")
public class HsseRule implements ResourceObject<HsseRule> {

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
    String contentPreviewMimeType;
    @DatabaseField
    String contentPreviewUrl;
    @DatabaseField
    long dateUpdated;
    @DatabaseField
    long dateCreated;
    @DatabaseField
    int googleAnalyticsId;
    @DatabaseField
    String googleAnalyticsTitle;

    /**
     * Stored as the hsse_id foreign column and used with id in equals and hashCode.
     */
    @DatabaseField(columnName = "hsse_id", foreign = true)
    private Hsse hsse;

    public HsseRule(Hsse hsse, int backendId, String type, int order, String contentTitle,
                    String contentPreviewMimeType, String contentPreviewUrl, long dateUpdated, long dateCreated, int
                            googleAnalyticsId, String googleAnalyticsTitle) {
        this.backendId = backendId;
        this.type = type;
        this.order = order;
        this.contentTitle = contentTitle;
        this.contentPreviewMimeType = contentPreviewMimeType;
        this.contentPreviewUrl = contentPreviewUrl;
        this.dateUpdated = dateUpdated;
        this.dateCreated = dateCreated;
        this.googleAnalyticsId = googleAnalyticsId;
        this.googleAnalyticsTitle = googleAnalyticsTitle;
        this.hsse = hsse;
    }

    /**
     * No-argument constructor that ORMLite uses when it builds instances from rows.
     */
    public HsseRule() {
    }

    @Override
    public void syncCreate(BulkBatch bulk) {
        bulk.insert(this);
    }

    /**
     * Looks up the stored row by backendId and ignores timestampMs. If there is no stored row, an
     * insert is queued; if dateUpdated differs, an update is queued; otherwise nothing is queued.
     */
    @Override
    public void syncUpdate(BulkBatch bulk, long timestampMs) {
        HsseRule hsseRule = HsseRuleRepository
                .getByBackendId(backendId);
        // Reuses the stored primary key so that the queued update targets the existing row.
        if (hsseRule != null) id = hsseRule.id;

        if (hsseRule == null) {
            bulk.insert(this);
        } else if (hsseRule.dateUpdated != dateUpdated) {
            bulk.update(this);
        }
    }

    @Override
    public void syncDelete(BulkBatch bulk) {
        bulk.delete(this);

        if (StorageFiles.hasHsseFile(getDataFileName())) {
            StorageFiles.deleteHsseFile(getDataFileName());
        }
    }

    /**
     * Returns one entry when there is no stored row, when dateUpdated differs, or when the local
     * data file is absent, and null otherwise. Unlike the other-rule variant, this returns a
     * single object and not a list.
     */
    public VersionedFileName getResourcesToDownload() {
        HsseRule hsseRule = HsseRuleRepository
                .getByBackendId(backendId);

        if (hsseRule == null) {
            return processResourcesToDownload();
        } else if (hsseRule.dateUpdated != dateUpdated) {
            return processResourcesToDownload();
        } else if (!StorageFiles.hasHsseFile(getDataFileName())) {
            return processResourcesToDownload();
        } else {
            return null;
        }
    }

    /**
     * The entry has no prefix set, and its extension comes from the preview MIME type.
     */
    private VersionedFileName processResourcesToDownload() {
        return new VersionedFileName(backendId, MimeExtensions.getExtension(contentPreviewMimeType),
                contentPreviewUrl);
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
     * Local file name is backendId, a dot and the extension. For example, backendId 12 with a png
     * extension gives 12.png.
     */
    public String getDataFileName() {
        String str = String.valueOf(backendId);
        return str + "." + MimeExtensions.getExtension(contentPreviewMimeType);
    }

    /**
     * Equality uses only the local id and the parent Hsse, matching hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HsseRule hsseRule = (HsseRule) o;

        if (id != hsseRule.id) return false;
        return !(hsse != null ? !hsse.equals(hsseRule.hsse) : hsseRule.hsse != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (hsse != null ? hsse.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HsseRule{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", type='" + type + '\'' +
                ", order=" + order +
                ", contentTitle='" + contentTitle + '\'' +
                ", contentPreviewMimeType='" + contentPreviewMimeType + '\'' +
                ", contentPreviewUrl='" + contentPreviewUrl + '\'' +
                ", dateUpdated=" + dateUpdated +
                ", dateCreated=" + dateCreated +
                ", googleAnalyticsId=" + googleAnalyticsId +
                ", googleAnalyticsTitle='" + googleAnalyticsTitle + '\'' +
                ", hsse=" + hsse +
                '}';
    }
}
