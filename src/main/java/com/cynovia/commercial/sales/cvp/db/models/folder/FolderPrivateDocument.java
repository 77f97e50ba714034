/*
 * Stores one link between a folder and a private document in the folderMaterials table, together
 * with a sync operation and a timestamp in whole seconds. New links and links re-added through
 * setInsert carry CREATE, removals carry DELETE, and each of these changes stamps the current
 * time. Sync code matches links with syncSameItem by folder id and document id, and counts two
 * matched links as unchanged when their operation and timestamp also agree. syncUpdateLocalFields
 * copies the source's row id and its local inPackageAndSend flag.
 */
package com.cynovia.commercial.sales.cvp.db.models.folder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncHelper;

@DatabaseTable(tableName = "folderMaterials")
public class FolderPrivateDocument implements SyncHelper.SyncItem<FolderPrivateDocument> {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = "document_id", foreign = true)
    PrivateDocument document;

    @DatabaseField(columnName = "folder_id", foreign = true, index = true)
    Folder folder;

    /**
     * Local-only: syncContentEquals ignores it, and syncUpdateLocalFields copies it from the
     * source item.
     */
    @DatabaseField
    boolean inPackageAndSend;

    @DatabaseField(columnName = "operation", index = true)
    SyncAction operation;

    /**
     * System.currentTimeMillis() divided by 1000, so 5999 ms is stored as 5.
     */
    @DatabaseField
    long timeStamp;

    public FolderPrivateDocument() {
    }

    public FolderPrivateDocument(Folder folder, PrivateDocument document) {
        this.folder = folder;
        this.document = document;
        this.operation = SyncAction.CREATE;
        this.timeStamp = System.currentTimeMillis() / 1000;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Taking the source's id ties this object to the source's database row.
     */
    @Override
    public void syncUpdateLocalFields(FolderPrivateDocument sourceObject) {
        // copy all local fields here...
        this.id = sourceObject.id;
        this.inPackageAndSend = sourceObject.inPackageAndSend;
    }

    /**
     * Links count as equal in content only when they match by folder and document and also carry
     * the same operation and timestamp. Re-adding a document with setInsert stamps a new time, so
     * it counts as a change.
     */
    @Override
    public boolean syncContentEquals(FolderPrivateDocument otherDeltaItem) {
        return this.syncSameItem(otherDeltaItem) &&
                this.operation == otherDeltaItem.operation &&
                this.timeStamp == otherDeltaItem.timeStamp;
    }

    public long getSyncTimestamp() {
        return timeStamp;
    }

    public void setOperation(SyncAction operation) {
        this.operation = operation;
    }

    public void setTimestamp(long timestamp) {
        this.timeStamp = timestamp;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public PrivateDocument getDocument() {
        return document;
    }

    public void setDocument(PrivateDocument document) {
        this.document = document;
    }

    public void setInPackageAndSend(boolean value) {
        inPackageAndSend = value;
    }

    public void setInsert() {
        this.operation = SyncAction.CREATE;
        this.timeStamp = System.currentTimeMillis() / 1000;
    }

    public void setDeleted() {
        this.timeStamp = System.currentTimeMillis() / 1000;
        this.operation = SyncAction.DELETE;
    }

    public boolean isDeleted() {
        return this.operation == SyncAction.DELETE;
    }

    public SyncAction getSyncOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object another) {
        // Throws on every call; compare links with syncSameItem instead.
        throw new RuntimeException("equals called ? " + another);
    }

    @Override
    public boolean syncSameItem(Object another) {
        if (another instanceof FolderPrivateDocument) {
            FolderPrivateDocument other = (FolderPrivateDocument) another;

            // A link missing its folder or its document never matches anything, not even itself.
            return this.document != null && other.document != null &&
                    this.folder != null && other.folder != null &&
                    other.folder.getId() == this.folder.getId() &&
                    other.document.getId() == this.document.getId();

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the row id with the folder and document hash codes, and a null folder or
        // document contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((folder == null) ? 0 : folder.hashCode());
        result = prime * result + ((document == null) ? 0 : document.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "[FolderPrivateDocument Folder=" + (folder != null ? folder.getId() : -1) + " " +
                "DocumentId=" + (document != null ? document.getId() : -1) + " " +
                "DocumentBackendId=" + (document != null ? document.getBackendId() : -1) + " " +
                "sync=" + operation + "/" + timeStamp + " " + "id=" + id + "]";
    }

    /**
     * A DELETE with no document attached. isDeleted, by contrast, checks only the operation.
     */
    public boolean isSpecialHardDelete() {
        return this.document == null && this.operation == SyncAction.DELETE;
    }
}
