/*
 * Persists one link between a Folder and a PublicDocumentVersion in the folderDocuments table,
 * with an optional JSON payload and the sync state that SyncHelper compares. Mutators record their
 * intent in operation (CREATE, UPDATE, DELETE) and stamp timeStamp in whole seconds. The payload
 * is held twice: as the persisted string data and as a transient, lazily parsed JSONObject cache.
 * Sync identity is the pair of folder and document ids, while equals and hashCode prefer the
 * generated row id once it is set.
 */
package com.cynovia.commercial.sales.cvp.db.models.folder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.util.TextHelper;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncHelper;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "folderDocuments")
public class FolderPublicDocument implements SyncHelper.SyncItem<FolderPublicDocument> {

    public static final int ICON_OLD = 1;
    public static final int ICON_UPDATE = 2;
    public static final int ICON_NEW = 3;

    /**
     * ORMLite loads foreign references without auto-refresh holding only the referenced id, which
     * is why getDocument refreshes the document on demand and setJsonData refreshes the folder
     * before changing it.
     */
    @DatabaseField(columnName = "folder_id", foreign = true, index = true)
    Folder folder;
    @DatabaseField(columnName = "document_id", foreign = true)
    PublicDocumentVersion document;

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = "operation", index = true)
    SyncAction operation;

    @DatabaseField
    int iconToShow;
    @DatabaseField
    long timeStamp;
    @DatabaseField
    private String data;
    @DatabaseField
    boolean inPackageAndSend;
    private JSONObject dataJSONObject;

    public FolderPublicDocument() {
    }

    public FolderPublicDocument(Folder folder, PublicDocumentVersion document) {
        this.folder = folder;
        this.document = document;

        this.operation = SyncAction.CREATE;
        // Seconds rather than milliseconds: 1700000000123 ms becomes 1700000000.
        this.timeStamp = System.currentTimeMillis()/1000L;
    }

    public FolderPublicDocument(Folder folder, PublicDocumentVersion document, JSONObject dataJSONObject) {
        this.folder = folder;
        this.document = document;
        this.dataJSONObject = dataJSONObject;
        this.data =  (!(dataJSONObject instanceof JSONObject) ? dataJSONObject.toString() : JSONObjectInstrumentation.toString( (JSONObject) dataJSONObject ) );
    }

    @Override
    public void syncUpdateLocalFields(FolderPublicDocument newItem) {
        // Only the row id and the inPackageAndSend flag are taken from newItem; folder, document,
        // operation, timeStamp and data keep this instance's values.
        this.id = newItem.id;
        this.inPackageAndSend = newItem.inPackageAndSend;

    }

    public long getSyncTimestamp() {
        return timeStamp;
    }

    @Override
    public boolean syncContentEquals(FolderPublicDocument newItem) {
        // Two links are content-equal only when they join the same folder and document and also
        // carry the same operation, timestamp and data string.
        return syncSameItem(newItem) && this.operation == newItem.operation && this.timeStamp == newItem.timeStamp
                && TextHelper.equalsSafe(this.data, newItem.data);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FolderPublicDocument)) return false;
        FolderPublicDocument that = (FolderPublicDocument) o;
        // Different ids are never equal, and matching non-zero ids are equal whatever the fields
        // hold; only unsaved rows (id 0 on both) fall back to comparing folder and document.
        if (that.id != this.id) return false;
        if (id != 0) return true;
        return (folder == null ? that.folder == null : folder.equals(that.folder))
                && (document == null ? that.document == null : document.equals(that.document));
    }

    @Override
    public int hashCode() {
        // Mirrors equals: a saved row hashes to its id, e.g. 42, so equal saved rows share a hash,
        // while unsaved rows hash from folder and document.
        if (id != 0) return id;
        int result = 31 + this.id;
        result = 31 * result + (folder == null ? 0 : folder.hashCode());
        result = 31 * result + (document == null ? 0 : document.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "[FolderDocument Folder=" + folder.getId() + " Document="
                + document.getId() + " sync=" + operation + "/" + timeStamp + " id=" + id + " data=" + data + "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Folder 12 and document 5 give "12/5".
     */
    public String getLinkId() {
        return this.folder.getId() + "/" + document.getId();
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public PublicDocumentVersion getDocument() {
        // A title that is null or the literal text "null" is taken as a sign that only the id was
        // loaded, so the full row is fetched before returning.
        if(document.getTitle()==null || document.getTitle().equals("null")){
            PublicDocumentVersionDao.refresh(document);
        }
        return document;
    }

    public void setDocument(PublicDocumentVersion document) {
        this.document = document;
    }


    public SyncAction getOperation() {
        return operation;
    }

    public void setOperation(SyncAction operation) {
        this.operation = operation;
    }

    public int getIconToShow() {
        return iconToShow;
    }

    public void setIconToShow(int iconToShow) {
        this.iconToShow = iconToShow;
    }

    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }

    public void setInPackageAndSend(boolean inPackageAndSend) {
        this.inPackageAndSend = inPackageAndSend;
    }

    /**
     * Soft delete: the row stays, but operation becomes DELETE with a fresh timestamp so the
     * deletion can be synced; isDeleted reads only operation.
     */
    public void setDeleted() {
        this.timeStamp = System.currentTimeMillis()/1000L;
        this.operation = SyncAction.DELETE;
    }

    public boolean isDeleted() {
        return operation == SyncAction.DELETE;
    }

    public JSONObject getDataJSONObject() {
        // Parses at most once per instance; null or empty data leaves the cache as it is, usually
        // null. A malformed string surfaces as an unchecked RuntimeException wrapping the
        // JSONException.
        if( data != null && dataJSONObject==null && data.length()>0  )
        {
            try {
                dataJSONObject =  JSONObjectInstrumentation.init(data);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return dataJSONObject;
    }


    public void setDataJSONObject(JSONObject dataJSONObject) {
        this.dataJSONObject = dataJSONObject;
    }


    public void setInsert() {
        this.operation = SyncAction.CREATE;
        this.timeStamp = System.currentTimeMillis()/1000L;
    }

    public void setJsonData(JSONObject dataJSONObject) {
        this.dataJSONObject = dataJSONObject;
        this.data =  (!(dataJSONObject instanceof JSONObject) ? dataJSONObject.toString() : JSONObjectInstrumentation.toString( (JSONObject) dataJSONObject ) );

        this.operation = SyncAction.UPDATE;
        // Refreshing first loads the folder's current row, so the Update dirty state set next
        // applies to those values and is written back by updateFolder, flagging the parent folder
        // for sync as well.
        FolderDao.refreshFolder(this.folder);
        this.folder.setDirtyState(SyncOperation.Update);
        FolderDao.updateFolder(this.folder);
        this.timeStamp = System.currentTimeMillis()/1000L;
    }

    @Override
    public boolean syncSameItem(Object otherItem) {
        if (otherItem instanceof FolderPublicDocument) {
            FolderPublicDocument that = (FolderPublicDocument) otherItem;
            // Same item means same folder id and same document id; row id, operation and data are
            // ignored, and any other type is never the same item.
            return that.folder.getId() == this.folder.getId() && that.document.getId() == this.document.getId();
        }
        return false;
    }
}
