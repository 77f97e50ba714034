/*
 * Picks the DiscoverySheet with the highest id for a document version. Sorting is set on the
 * builder before the Where is attached, and queryForFirst reads only the top row.
 */
package com.cynovia.commercial.sales.cvp.db.discoverysheet;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.sql.SQLException;

public final class DiscoverySheetDao {
	private static Dao<DiscoverySheet, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(DiscoverySheet.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static DiscoverySheet getLatestByDocumentVersion(PublicDocumentVersion documentVersion) {
		try {
			QueryBuilder<DiscoverySheet, Integer> queryBuilder = getDao().queryBuilder();
			// Descending id order puts the largest id first; null is returned when the version has
			// no sheet.
			queryBuilder.orderBy("id", false);
			return queryBuilder.where().eq("document_id", documentVersion.getId())
					.queryForFirst();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
