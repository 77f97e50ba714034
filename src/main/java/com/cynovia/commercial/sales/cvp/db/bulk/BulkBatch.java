package com.cynovia.commercial.sales.cvp.db.bulk;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkAction.ActionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bulk action battery. Perform insert, update, delete on sets of data
 * efficiently
 */
public final class BulkBatch {

	/**
	 * Actions are kept in the order they were queued. execute does not clear this list, so calling
	 * it again repeats every action.
	 */
	private List<BulkAction<?>> actions;
	private boolean logging;

	public BulkBatch() {
		actions = new ArrayList<BulkAction<?>>();
	}

	/**
	 * Add an object to be inserted
	 * 
	 * @param entity
	 *            object to insert
	 */
	public <K> void insert(K entity) {
		add(ActionType.Insert, entity);
	}

	/**
	 * Insert all objects to be inserted
	 * 
	 * @param entities
	 *            objects to insert
	 */
	public <K> void insertAll(Collection<K> entities) {
		addAll(ActionType.Insert, entities);
	}

	/**
	 * Adds a new object to DB, or updates the current one if it already exists.
	 * 
	 * @param entity
	 *            new entity to insert
	 */
	public <K> void insertOrUpdate(K entity) {
		add(ActionType.InsertOrUpdate, entity);
	}

	/**
	 * Update an object in DB
	 * 
	 * @param entity
	 *            object to update
	 */
	public <K> void update(K entity) {
		add(ActionType.Update, entity);
	}

	/**
	 * Delete an object from DB
	 * 
	 * @param entity
	 *            object to delete
	 */
	public <K> void delete(K entity) {
		add(ActionType.Delete, entity);
	}

	/**
	 * Delete all objects from DB
	 * 
	 * @param entities
	 *            objects to delete
	 */
	public <K> void deleteAll(Collection<K> entities) {
		addAll(ActionType.Delete, entities);
	}

	private <K> void add(ActionType type, K entity) {
		if (this.logging)
			Log.d("Robin", type + " " + entity);
		actions.add(type.toAction(entity));
	}

	/**
	 * A null collection is ignored. A null element still throws from toAction.
	 */
	private <K> void addAll(ActionType type, Collection<K> entities) {
		if (entities == null)
			return;
		for (K entity : entities) {
			actions.add(type.toAction(entity));
		}
	}

	/**
	 * Execute all queued actions, as one batch per table
	 */
	public final void execute() throws SQLException {
		if (AppConfig.debugMode) {
			Log.d("DB", "Performing " + actions.size() + " bulk DB actions");
		}

		if (actions.size() == 0)
			return;

		// Collect data into dictionary
		Map<Class<?>, List<BulkAction<?>>> actionsDictionary = new HashMap<Class<?>, List<BulkAction<?>>>();

		// Groups actions by the row's exact runtime class, keeping queue order within each group.
		for (BulkAction<?> a : actions) {
			if (a == null)
				throw new NullPointerException("action = null");
			if (a.getRowClass() == null)
				throw new NullPointerException("row = null");
			if (!actionsDictionary.containsKey(a.getRowClass())) {
				actionsDictionary.put(a.getRowClass(),
						new ArrayList<BulkAction<?>>());
			}
			actionsDictionary.get(a.getRowClass()).add(a);
		}

		// Execute data in correct order
		for (Class<?> c : DatabaseManager.getEntityClasses()) {
			// Loops over a copy of the keys because matched entries are removed inside the loop.
			for (Class<?> rc : actionsDictionary.keySet().toArray(new Class<?>[actionsDictionary.keySet().size()])) {
				if (!c.isAssignableFrom(rc)) continue;
				
				// Uses the DAO of the registered class c, not of the row's own class.
				Dao<?, ?> dao = DatabaseManager.getDao2(c);
				List<BulkAction<?>> actions = actionsDictionary.get(rc);
				if (AppConfig.debugMode) Log.d("DB", "Performing " + actions.size() + " bulk DB actions");
				try {
					// Each group runs as one batch. A failure stops the later groups and surfaces
					// as a RuntimeException, not a SQLException.
					dao.callBatchTasks(new BulkBatchCallable(this, actions, dao));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				actionsDictionary.remove(rc);
				break;
			}
		}
	}
	
	/**
	 * @return the number of actions queued in the battery
	 */
	public final int size() {
		return actions.size();
	}
}
