/*
 * Creates, updates, refreshes and looks up PrivateDocument rows, including rows flagged as changed
 * while offline and batches of ids. SQLException is rethrown wrapped in a RuntimeException
 * throughout.
 */
package com.cynovia.commercial.sales.cvp.db.document;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PrivateDocumentDao {
	public static Dao<PrivateDocument, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(PrivateDocument.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * The stack trace is printed before the rethrow, and the wrapping exception carries the
	 * message "dbInsert failed".
	 */
	public static void create(PrivateDocument tag) {
		try {
			getDao().create(tag);
		} catch (SQLException exception) {
			exception.printStackTrace();
			throw new RuntimeException("dbInsert failed", exception);
		}
	}

	public static void update(PrivateDocument document) {
		try {
			getDao().update(document);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Copies the stored row back into the object, discarding unsaved changes.
	 */
	public static void refresh(PrivateDocument document) {
		try {
			getDao().refresh(document);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Matches on backendId rather than the local id and returns null if no row matches; with
	 * duplicate backendIds the database decides which row comes first.
	 */
	public static PrivateDocument getByBackendId(int backendId) {
		try {
			QueryBuilder<PrivateDocument, Integer> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("backendId", backendId);
			return queryBuilder.queryForFirst();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Documents that have been created or deleted while offline
	 */
	public static PrivateDocument[] getOfflineChanges() {
		try {
			// The two flag clauses are merged by or(2), so a row with either createdWhileOffline
			// or deleteddWhileOffline set to true is returned.
			Where<PrivateDocument, Integer> where = getDao().queryBuilder().where();
			where.eq("createdWhileOffline", true);
            where.eq("deleteddWhileOffline", true);
            where.or(2);
			return where.query().toArray(new PrivateDocument[] {});
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static List<PrivateDocument> getByIds(Integer... ids) {
		// An empty array returns a new empty list without building a query that has no clauses.
		if (ids.length == 0) {
			return new ArrayList<PrivateDocument>();
		}
		try {
			Where<PrivateDocument, Integer> where = getDao().queryBuilder().where();
			// idEq returns the same Where, so each id adds one clause, and or(ids.length) then
			// joins them all; ids 3 and 7 give id = 3 OR id = 7. A null element fails when it is
			// unboxed to int.
			for (int id : ids) {
				where = where.idEq(id);
			}
			return where.or(ids.length).query();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
