/*
 * Maps a row of the tags table, with optional parent tag and category links that ORMLite loads on
 * read. Identity is the id alone: equals and hashCode use it, and the array helpers build on that.
 * The display name is not stored but looked up on each call for the current locale. The sync hooks
 * queue only the tag itself in the batch.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;

import java.sql.SQLException;
import java.util.Arrays;

@DatabaseTable(tableName = "tags")
public class Tag implements ResourceObject<Tag> {

	@DatabaseField(id = true)
	int id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "parenttag_id", index = true)
	Tag parentTag;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "category_id", index = true)
	Category category;

	@DatabaseField
	boolean initial;

	public Tag() {

	}

	/**
	 * The name argument is ignored; names come from TagI18nCache.
	 */
	public Tag(int id, String name) {
		this.id = id;
	}

	public Tag(int id) {
		this.id = id;
	}

	/**
	 * Order-insensitive check by id: the lengths must match and each tag of tags1 must appear in
	 * tags2. Duplicates are not counted, so ids {1,1} against {1,2} give true. A null array gives
	 * false.
	 */
	public static boolean equals(Tag[] tags1, Tag[] tags2) {
		if (tags1 == null || tags2 == null || tags1.length != tags2.length)
			return false;

		for (Tag tag : tags1) {
			boolean found = false;
			for (Tag tag2 : tags2) {
				if (tag.equals(tag2)) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * A null element throws NullPointerException.
	 */
	public static Integer[] getTagIds(Tag... tags) {
		Integer[] integers = new Integer[tags.length];
		for (int i = 0; i < integers.length; i++) {
			integers[i] = tags[i].getId();
		}
		return integers;
	}

	@Override
	public void syncCreate(BulkBatch batch) {
		batch.insert(this);
	}

	@Override
	public void syncUpdate(BulkBatch batch, long timestamp) {
		batch.update(this);
	}

	@Override
	public void syncDelete(BulkBatch batch) {
		batch.delete(this);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tag && ((Tag) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "[Tag id=" + id + " name=" + getName() + " category=" + category + " parentTag=" + parentTag + "]";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return TagI18nCache.getName(LocaleManager.getCurrentLocale(), id);
	}

	/**
	 * True if this tag's parent has the same id as any given tag. Elements are checked in order,
	 * so a null element throws unless a match came earlier in the array.
	 */
	public boolean isParentTag(Tag... compareTags) {
		boolean isParent = false;
		for (Tag compareTag : compareTags) {
			if (compareTag == null)
				throw new RuntimeException("compareTag = null in " + Arrays.asList(compareTags));
			if (parentTag != null && parentTag.id == compareTag.id) {
				isParent = true;
				break;
			}
		}
		return isParent;
	}

	public boolean hasParentTag() {
		return parentTag != null;
	}

	public Tag getParentTag() {
		return parentTag;
	}

	public void setParentTag(Tag parentTag) {
		this.parentTag = parentTag;
	}

	public boolean hasCategory() {
		return this.category != null;
	}

	public Category getCategory() {
		// Refreshes the category from the database when isLoaded reports false, wrapping SQL
		// failures as runtime exceptions.
		if (this.category != null && !this.category.isLoaded()) {
			try {
				CategoryRepo.getDao().refresh(this.category);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return this.category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

}
