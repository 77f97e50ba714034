/*
 * Synced records expose an id and queue their own create, update or delete into a BulkBatch.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

public interface ResourceObject<K> {

	public int getId();

	public void syncCreate(BulkBatch batch);

	public void syncUpdate(BulkBatch batch, long timestamp);

	public void syncDelete(BulkBatch batch);

}
