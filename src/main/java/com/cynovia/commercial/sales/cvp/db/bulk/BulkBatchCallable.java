/*
 * Runs a list of BulkAction items against one DAO in order, so BulkBatch can pass the whole list
 * to callBatchTasks as one batch.
 */
package com.cynovia.commercial.sales.cvp.db.bulk;

import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.concurrent.Callable;

final class BulkBatchCallable implements Callable<Object> {
	final BulkBatch bulkBatch;
	final List actions;
	final Dao dao;
	
	BulkBatchCallable(BulkBatch bulkBatch, List actions, Dao dao) {
		this.bulkBatch = bulkBatch;
		this.actions = actions;
		this.dao = dao;
	}
	
	public Object call() throws Exception {
		// The first action that throws ends the loop, and its exception reaches callBatchTasks.
		for (Object action : actions) {
			((BulkAction)action).execute(dao);
		}
		return null;
	}
};
