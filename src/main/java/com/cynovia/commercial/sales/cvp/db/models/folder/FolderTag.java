/*
 * Join row in folderTags linking a Folder to a Tag, matched during sync by the folder and tag ids.
 * equals and hashCode use the generated row id once it is non-zero and fall back to the folder and
 * tag pair for unsaved rows.
 */
package com.cynovia.commercial.sales.cvp.db.models.folder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncHelper;

@DatabaseTable(tableName = "folderTags")
public class FolderTag implements SyncHelper.SyncItemKey<FolderTag> {

    @DatabaseField(columnName = "folder_id", foreign = true)
    Folder folder;

    /**
     * foreignAutoRefresh makes ORMLite load the full tag whenever the row is read, unlike folder,
     * which holds only its id.
     */
    @DatabaseField(columnName = "tag_id", foreign = true, foreignAutoRefresh = true)
    Tag tag;

    @DatabaseField(generatedId = true)
    int id;

    FolderTag() {
    }

    public FolderTag(Folder folder, Tag tag) {
        this.folder = folder;
        this.tag = tag;
        // The tag is assigned before the check, but the constructor still throws, so no instance
        // with a null tag is returned from it.
        if (tag == null) throw new NullPointerException("tag = null");
    }

    public FolderTag(Folder folder, int tag) {
        this.folder = folder;
        // Wraps the raw id in a Tag via Tag(int); no null check applies on this path.
        this.tag = new Tag(tag);
    }

    @Override
    public boolean syncSameItem(Object otherItem) {
        if (otherItem instanceof FolderTag) {
            FolderTag that = (FolderTag) otherItem;
            return that.folder.getId() == this.folder.getId() && that.tag.getId() == this.tag.getId();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FolderTag)) return false;
        FolderTag that = (FolderTag) o;
        if (that.id != this.id) return false;
        if (id != 0) return true;
        return (folder == null ? that.folder == null : folder.equals(that.folder))
                && (tag == null ? that.tag == null : tag.equals(that.tag));
    }

    @Override
    public int hashCode() {
        if (id != 0) return id;
        int result = 31 + (folder == null ? 0 : folder.hashCode());
        result = 31 * result + (tag != null ? tag.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Throws instead of printing placeholders when either side is missing.
        if (folder == null || tag == null) throw new NullPointerException("folder = " + folder + ", tag = " + tag);
        return "[FolderTag Folder=" + folder.getId() + " Tag=" + tag.getId() + "]";
    }

    public Tag getTag() {
        if( tag==null ) throw new NullPointerException("tag = null");
        // A null category is taken as a tag that still needs loading, so it is refreshed through
        // TagRepo before being returned.
        if (tag!=null && tag.getCategory()==null)
            TagRepo.refresh(tag);

        return tag;
    }
}
