/*
 * Exposes the ClientFolderStructure Dao and checks whether its table holds any rows, rethrowing
 * SQLException as RuntimeException.
 */
package com.cynovia.commercial.sales.cvp.db.clientfolder;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderStructure;

import java.sql.SQLException;

public final class ClientFolderStructureDao {
	public static Dao<ClientFolderStructure, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(ClientFolderStructure.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static boolean isEmpty() {
		try {
			// True only when countOf reports zero rows.
			return getDao().countOf() == 0;
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
