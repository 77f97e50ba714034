/*
 * Gives other classes the DAO for ChallengeSegment rows and turns the checked SQLException from
 * DatabaseManager.getDao2 into a RuntimeException; ChallengeRepo uses it to find tag links.
 */
package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;

import java.sql.SQLException;

public final class ChallengeSegmentRepo {
	public static Dao<ChallengeSegment, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(ChallengeSegment.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
}
