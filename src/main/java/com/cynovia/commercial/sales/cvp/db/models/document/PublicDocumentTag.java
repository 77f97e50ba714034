package com.cynovia.commercial.sales.cvp.db.models.document;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;

/**
 * POJO as join table between DocumentVersion and Tag
 */
@DatabaseTable(tableName = "documentTags")
public class PublicDocumentTag {

    public static final String COLUMN_TAG_ID = "tag_id";
    public static final String COLUMN_DOCUMENT_ID = "document_id";

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField(columnName = COLUMN_DOCUMENT_ID, foreign = true, index = true)
    PublicDocumentVersion documentVersion;
    @DatabaseField(columnName = COLUMN_TAG_ID, foreign = true, index = true)
    Tag tag;

    PublicDocumentTag() {
        // used by ormlite
    }

    public PublicDocumentTag(PublicDocumentVersion documentVersion, Tag tag) {
        this.documentVersion = documentVersion;
        this.tag = tag;
    }

    public PublicDocumentTag(PublicDocumentVersion documentVersion, int tagId) {
        this.documentVersion = documentVersion;
        this.tag = new Tag(tagId);
    }

    /**
     * Both sides hold only their ids. For an ORMLite foreign field that is enough to write the key
     * columns.
     */
    public PublicDocumentTag(int documentId, int tagId) {
        this.documentVersion = new PublicDocumentVersion(documentId);
        this.tag = new Tag(tagId);
    }

    @Override
    public String toString() {
        // The document side prints its id only, so printing does not walk into the version's own
        // fields.
        return "[PublicDocumentTag document=" + (documentVersion != null ? documentVersion.getId() : null) + " tag=" + getTag() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((documentVersion == null) ? 0 : documentVersion.getId());
        result = prime * result + ((tag == null) ? 0 : tag.getId());
        return result;
    }

    /**
     * Two joins are equal when their saved (non-zero) row ids match, or when both their document id and tag id
     * match. PublicDocumentVersion.syncUpdate relies on this to diff old and new tag sets. Both
     * objects need a non-null documentVersion and tag.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PublicDocumentTag) {
            PublicDocumentTag other = (PublicDocumentTag) obj;
            return (id != 0 && other.id == id) || other.documentVersion.getId() == documentVersion.getId() && other.tag.getId() == tag.getId();
        }
        return false;
    }

    /**
     * @return tag belonging to this object, with its category loaded
     */
    public Tag getTag() {
        // The category is loaded only on first access, so this call can read the database.
        // toString calls it too.
        if (tag != null && tag.getCategory() == null) {
            TagRepo.refresh(tag);
        }
        return tag;
    }

    /**
     * @return document belonging to this join
     */
    public PublicDocumentVersion getDocument() {
        return documentVersion;
    }

    /**
     * @return id of the document
     */
    public int getDocumentId() {
        return documentVersion.getId();
    }

    /**
     * @return id of the tag
     */
    public int getTagId() {
        return tag.getId();
    }

}
