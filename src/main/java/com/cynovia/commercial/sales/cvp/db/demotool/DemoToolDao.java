/*
 * Loads the DemoTool for a document version and fills in the options of each of its interactions,
 * so callers receive a tool whose interactions already carry their DTInteractionOptions.
 */
package com.cynovia.commercial.sales.cvp.db.demotool;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

import java.sql.SQLException;
import java.util.List;

public final class DemoToolDao {
	private static Dao<DemoTool, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(DemoTool.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static DemoTool getByDocumentVersion(PublicDocumentVersion documentVersion) {
		try {
			DemoTool demoTool = null;
			// Matches document_id against the version's id and keeps only the first hit; if
			// nothing matches, null is returned.
			List<DemoTool> demoTools = getDao().queryBuilder().where()
					.eq("document_id", documentVersion.getId()).query();
			if (!demoTools.isEmpty()) {
				demoTool = demoTools.get(0);
				// Runs one options query per interaction, so a tool with 5 interactions costs the
				// tool query plus 5 more. The interaction objects are changed in place.
				for (DTInteraction interaction : demoTool.getInteractions()) {
                    interaction.setOptions(DTInteractionOptionsDao.getByInteraction(interaction));
                }
			}
			return demoTool;
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
