/*
 * Keeps user settings in a table meant to hold one row: get returns the first row, and replace
 * deletes every row before inserting the new one. Each method locks on the DAO object that getDao
 * returns while it works.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;

import java.sql.SQLException;

public final class UserSettingsRepo {
	private static Dao<UserSettings, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(UserSettings.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}

	public static void add(UserSettings settings) {
		try {
			synchronized (getDao()) {
				getDao().create(settings);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void update(UserSettings settings) {
		try {
			synchronized (getDao()) {
				getDao().update(settings);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static UserSettings get() {
		try {
			synchronized (getDao()) {
				return getDao().queryBuilder().queryForFirst();
			}
		} catch (SQLException e) {
			// Unlike the other methods, a query failure gives null here instead of an exception,
			// which is also the result for an empty table.
			return null;
		}
	}
	
	public static boolean isEmpty() {
		try {
			synchronized (getDao()) {
				return getDao().countOf() == 0;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Delete and create run under one lock; if create fails after the delete, the table is left
	 * empty.
	 */
	public static void replace(UserSettings settings) {
		try {
			synchronized (getDao()) {
				getDao().deleteBuilder().delete();
				getDao().create(settings);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
