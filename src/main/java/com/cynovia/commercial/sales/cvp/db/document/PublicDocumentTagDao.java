/*
 * Gives access to the PublicDocumentTag link rows; PublicDocumentVersionDao uses the public getDao
 * to build its tag queries and subqueries.
 */
package com.cynovia.commercial.sales.cvp.db.document;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.sql.SQLException;
import java.util.List;

public final class PublicDocumentTagDao {
	public static Dao<PublicDocumentTag, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(PublicDocumentTag.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns all tag links whose document_id is among the given versions; the version objects
	 * themselves are passed to in.
	 */
	public static List<PublicDocumentTag> getByDocumentVersions(List<PublicDocumentVersion> documentVersions) {
		Dao<PublicDocumentTag, Integer> dao = getDao();
		try {
			return dao.queryBuilder().where().in("document_id", documentVersions).query();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
