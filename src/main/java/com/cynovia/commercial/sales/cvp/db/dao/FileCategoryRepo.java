/*
 * Reads FileCategory rows and keeps a static LocalizedStringCache of category names keyed by
 * locale and category id. getString fills the cache on first use by loading every row. getNames
 * skips the cache and queries the names of one locale, sorted by sortId. isEmpty counts the rows.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.FileCategory;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.util.LocalizedStringCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class FileCategoryRepo {
	public static Dao<FileCategory, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(FileCategory.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Shared by all callers; refreshCache empties it and fills it again.
	 */
	private static LocalizedStringCache cache = new LocalizedStringCache();
	
	/**
	 * Clearing comes first, so if queryForAll fails the cache is left empty and the next getString
	 * call tries the load again.
	 */
	public static void refreshCache() {
		cache.clear();
		
		try {
			List<FileCategory> cats = getDao().queryForAll();
			for (FileCategory f : cats) {
				cache.put2(f.getLocale(), f.getFileCategoryId(), f.getName());
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getString(CVPLocale locale, int categoryId) {
		synchronized (cache) {
			// Only the empty check and the refill hold the cache lock; the read below is outside
			// it. If the table has no rows the cache stays empty, so every call queries again.
			if (cache.isEmpty()) refreshCache();
		}
		return cache.getString(locale, categoryId);
	}
	
	
	public static boolean isEmpty() {
		try {
			return getDao().countOf() == 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static String[] getNames(CVPLocale locale) {
		try {
			QueryBuilder<FileCategory, Integer> builder = getDao().queryBuilder();
			builder.orderBy("sortId", true);
			
			// Only the name column is loaded, so the other fields of the FileCategory objects read
			// below are not filled.
			builder.selectColumns("name");
			
			// The locale is matched in lower case, so stored locale values must be lower case to
			// match.
			Where<FileCategory, Integer> where = builder.where();
			where.eq("locale", locale.toString().toLowerCase());
			
			List<String> strings = new ArrayList<String>();
			for (FileCategory cat : where.query()) {
				strings.add(cat.getName());
			}
			
			return strings.toArray(new String[strings.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
}
