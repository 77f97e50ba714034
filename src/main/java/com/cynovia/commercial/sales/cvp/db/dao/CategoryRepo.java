package com.cynovia.commercial.sales.cvp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.models.Category;

import java.sql.SQLException;
import java.util.List;

public final class CategoryRepo {
	/**
	 * Wraps SQLException in RuntimeException, as every method here does.
	 */
	public static Dao<Category, Integer> getDao() {
		try {
			return DatabaseManager.getDao2(Category.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Gets every row in the table
	 * @return rows
	 */
	public static Category[] getAll() {
		try {
			List<Category> cats = getDao().queryBuilder().orderBy("sortId", true).query();
			return cats.toArray(new Category[cats.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the category by id
	 * @param id id of category
	 * @return category
	 */
	public static Category getById(int id) {
		try {
			return getDao().queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
