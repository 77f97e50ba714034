/*
 * Reads PublicDocument rows by id, either singly or for a list of documents.
 */
package com.cynovia.commercial.sales.cvp.db.document;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PublicDocumentDao {
	private static Dao<PublicDocument, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(PublicDocument.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Collects each document's id and re-reads them all in one IN query. Ids that have no row are
	 * simply absent from the result, and because there is no ORDER BY the result follows the
	 * database's order, not the list's.
	 */
	public static List<PublicDocument> getByDocuments(List<PublicDocument> documents) {
		try {
			List<Integer> ids = new ArrayList<>();
			for (PublicDocument document : documents) {
				ids.add(document.getId());
			}
			return getDao().queryBuilder().where().in("id", ids).query();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static PublicDocument getById(int id) {
		try {
			// Returns null for an unknown id.
			return getDao().queryForId(id);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
