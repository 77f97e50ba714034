/*
 * Queries Tag rows by id, all at once, or only those flagged initial, optionally within one
 * category. Each method gets the DAO through DatabaseManager and rethrows SQLException as a
 * RuntimeException. getDao is public so other code can build its own tag queries.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.sql.SQLException;
import java.util.List;

public final class TagRepo {
	public static Dao<Tag, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(Tag.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Gets every row in the table
	 * @return tags
	 */
	public static Tag[] getAll() {
		try {
			List<Tag> tags = getDao().queryForAll();
			return tags.toArray(new Tag[tags.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the tag by id
	 * @param id id of tag
	 * @return tag
	 */
	public static Tag getById(int id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reloads the fields of the given tag from the row that has its id.
	 */
	public static void refresh(Tag tag) {
		try {
			getDao().refresh(tag);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Tag[] getInitialTags() {
		try {
			Where<Tag, ?> b = getDao().queryBuilder().where();
			b.eq("initial", true);
			
			List<Tag> tags = b.query();
			return tags.toArray(new Tag[tags.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Counts the matching rows instead of loading them; it is true exactly when getInitialTags
	 * would return a non-empty array.
	 */
	public static boolean hasInitialTags() {
		try {
			Where<Tag, ?> b = getDao().queryBuilder().where();
			b.eq("initial", true);
			
			return b.countOf() > 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The two eq clauses are joined by and(2); queryForFirst returns null when the category has no
	 * initial tag, and returns only the first row when several match.
	 */
	public static Tag getInitialForCategory(Category c) {
		try {
			Where<Tag, ?> b = getDao().queryBuilder().where();
			b.eq("initial", true);
			b.eq("category_id", c.getId());
			
			return b.and(2).queryForFirst();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
