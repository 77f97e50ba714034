/*
 * Stores a category row with its sort order, parent id and lazily loaded tag collection. It takes
 * part in sync by queuing itself as an insert, update or delete on a BulkBatch. Identity is the id
 * alone, used by both equals and hashCode, so sets and lookups treat same-id categories as one.
 * Names come from CategoryI18nCache for the current or a given locale, and the helper methods pick
 * out the tags that belong to this category.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@DatabaseTable(tableName = "categories")
public class Category implements ResourceObject<Category> {
	public static final int LINEOFBUSINESS = 1;
	public static final int OPERATIONUNIT = 2;
	public static final int SECTOR = 3;
	public static final int SEGMENT = 4;
	public static final int CUSTOMEROFFERTYPE = 5;
	public static final int PROFILE = 6;
	public static final int THEME = 7;
	public static final int MATERIAL_LANGUAGE = 8;

	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int sortId;
	@DatabaseField
	int parentId;
	@ForeignCollectionField(eager = false)
	Collection<Tag> tags;

	/**
	 * Sorted copy of tags, made on the first getCategoryTags call and then kept; a later
	 * setCategoryTags does not rebuild it.
	 */
	private Tag[] cachedTags;

	public Category(int id) {
		this.id = id;
	}

	public Category() {
	}

	/**
	 * Collects the distinct categories of the given tags, merged by id. The result follows HashSet
	 * order, not input order.
	 */
	public static Category[] getAll(Tag... tags) {
		HashSet<Category> result = new HashSet<Category>();
		for (Tag t : tags) {
			result.add(t.getCategory());
		}
		return result.toArray(new Category[result.size()]);
	}

	@Override
	public void syncCreate(BulkBatch batch) {
		batch.insert(this);
	}

	@Override
	public void syncUpdate(BulkBatch batch, long examTime) {
		batch.update(this);
	}

	@Override
	public void syncDelete(BulkBatch batch) {
		batch.delete(this);
	}

	@Override
	public String toString() {
		return "[Category id=" + id + ", name=" + getName() + ", sortId=" + sortId + "]";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Category ? ((Category) o).id == id : false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Keeps the tags whose category equals this one by id; a tag with no category is dropped,
	 * since equals gives false for null.
	 */
	public Tag[] filterByCategory(Tag... tag) {

		List<Tag> tags = new ArrayList<Tag>();
		for (Tag one : tag) {
			if (this.equals(one.getCategory())) {
				tags.add(one);
			}
		}
		return tags.toArray(new Tag[tags.size()]);
	}

	/**
	 * With no arguments, returns the sorted tag array itself, not a copy. Otherwise it keeps the
	 * tags for which isParentTag is true against the given ones.
	 */
	public Tag[] filterTags(Tag... tag) {
		Tag[] lookup = getCategoryTags();

		if (tag.length != 0) {
			List<Tag> searchTags = new ArrayList<Tag>();

			for (Tag tf : lookup) {
				if (tf.isParentTag(tag)) {
					searchTags.add(tf);
				}
			}

			lookup = searchTags.toArray(new Tag[searchTags.size()]);
		}

		return lookup;
	}

	/**
	 * Returns the first tag in the array whose category has this id, or null if none does; tags
	 * without a category are skipped.
	 */
	public Tag getTag(Tag[] tag2) {
		for (Tag tag : tag2) {
			if (tag.getCategory() != null && tag.getCategory().getId() == id) {
				return tag;
			}
		}
		return null;
	}

	public Tag[] getTags(Tag[] tag2) {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (Tag tag : tag2) {
			if (tag.getCategory() != null && tag.getCategory().getId() == id) {
				tags.add(tag);
			}
		}
		return tags.toArray(new Tag[tags.size()]);
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	/**
	 * Needs tags to be set, either loaded by ORMLite or through setCategoryTags; isLoaded reports
	 * whether it is. Sorting compares names and ignores case.
	 */
	public Tag[] getCategoryTags() {
		if (cachedTags == null) {
			cachedTags = tags.toArray(new Tag[tags.size()]);
			Arrays.sort(cachedTags, new Comparator<Tag>() {
				@Override
				public int compare(Tag lhs, Tag rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
		}
		return cachedTags;
	}

	public void setCategoryTags(Collection<Tag> tags) {
		this.tags = tags;
	}

	public boolean isLoaded() {
		return tags != null;
	}

	public boolean hasParentCategory() {
		// Zero means no parent, matching the default applied when parsing.
		return parentId != 0;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return CategoryI18nCache.getName(LocaleManager.getCurrentLocale(), id);
	}

	public String getName(CVPLocale locale) {
		return CategoryI18nCache.getName(locale, id);
	}

}
