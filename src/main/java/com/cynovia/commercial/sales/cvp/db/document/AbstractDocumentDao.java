/*
 * Saves a document through the DAO that matches its kind.
 */
package com.cynovia.commercial.sales.cvp.db.document;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;

public final class AbstractDocumentDao {
	public static void save(AbstractDocument document) {
		// A null document is skipped; otherwise isPrivateDocument decides which DAO performs the
		// update.
		if (document != null) {
			if (document.isPrivateDocument()) {
				PrivateDocumentDao.update(document.asPrivateDocument());
			} else {
				PublicDocumentVersionDao.update(document.asPublicDocumentVersion());
			}
		}
	}
}
