/*
 * Reads and updates Resource rows whose id is a SyncResourceType value, so there is at most one
 * row for each enum constant. createMissing gives every constant a row.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Resource;

import java.sql.SQLException;
import java.util.List;

public final class ResourceRepo {
	private static Dao<Resource, SyncResourceType> getDao() {
		try {
			return DatabaseManager.getDao2(Resource.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
	public static Resource[] getAll() {
		try {
			List<Resource> resources = getDao().queryForAll();
			return resources.toArray(new Resource[resources.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Resource getById(SyncResourceType id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * update changes an existing row only and does not insert one.
	 */
	public static void update(Resource resource) {
		try {
			getDao().update(resource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * createIfNotExists inserts only when no row has that id, so a second run adds nothing. A
	 * failure ends the loop and leaves the later types without rows.
	 */
	public static void createMissing() {
		for (SyncResourceType t : SyncResourceType.values()) {
			Resource r = new Resource(t);
			try {
				getDao().createIfNotExists(r);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
}
