/*
 * Stores one link between a folder and a category tag in the folderCatTags table.
 * Folder.setCatTags creates these links, and folder sync replaces them wholesale. Sync code tells
 * links apart by folder id and tag id through syncSameItem, while equals and hashCode throw, so
 * these objects cannot be hash keys or be compared with equals.
 */
package com.cynovia.commercial.sales.cvp.db.models.folder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncHelper;

@DatabaseTable(tableName = "folderCatTags")
public class FolderCatTag implements SyncHelper.SyncItemKey<FolderCatTag> {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = "folder_id", foreign = true)
    Folder folder;

    @DatabaseField(columnName = "tag_id", foreign = true)
    Tag tag;
    
    public FolderCatTag() {

    }

    public FolderCatTag(Folder folder, Tag tag) {
        this.folder = folder;
        this.tag = tag;
    }
    /**
     * The tag holds only its id until getTag refreshes it.
     */
    public FolderCatTag(Folder folder, int id) {
        this.folder = folder;
        this.tag = new Tag(id);
    }

    @Override
    public boolean syncSameItem(Object another) {
        if (another instanceof FolderCatTag) {
            FolderCatTag other = (FolderCatTag) another;
            return other.folder.getId() == this.folder.getId() && other.tag.getId() == this.tag.getId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("hashCode called ?");
    }

    @Override
    public boolean equals(Object o) {
        throw new RuntimeException("equals called ?");
    }

    @Override
    public String toString() {
        return "[FolderCatTag Folder=" + folder.getId() + " Tag=" + tag.getId() + "]";
    }

    public Tag getTag() {
        // A tag loaded as a foreign field has only its id set, so a missing category triggers a
        // TagRepo refresh before the tag is returned.
        if (tag.getCategory() == null) TagRepo.refresh(tag);
        return this.tag;
    }
}
