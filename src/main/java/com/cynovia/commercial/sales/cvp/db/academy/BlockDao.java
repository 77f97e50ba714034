/*
 * Gives static ORMLite access to Block rows. Each method gets the Dao through getDao and rethrows
 * any SQLException as an unchecked RuntimeException, so callers need no throws clause and a
 * database error surfaces as a runtime failure.
 */
package com.cynovia.commercial.sales.cvp.db.academy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;

import java.sql.SQLException;
import java.util.List;

public final class BlockDao {
	/**
	 * Asks DatabaseManager for the Dao on every call, because this class keeps no fields.
	 */
	private static Dao<Block, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(Block.class);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static Block getById(int id) {
		try {
			// queryForId returns null when no row has this id, so callers must check the result.
			return getDao().queryForId(id);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static void update(Block block) {
		try {
			getDao().update(block);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static void refresh(Block block) {
		try {
			getDao().refresh(block);
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static Block[] getAll() {
		try {
			return getDao().queryForAll().toArray(new Block[] {});
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static List<Block> getNotDownloaded() {
		try {
			// Matches rows whose isDownloaded column equals false; in SQL a NULL in that column
			// does not match.
			Where<Block, Integer> where = getDao().queryBuilder().where();
			where.eq("isDownloaded", false);
			return where.query();
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
