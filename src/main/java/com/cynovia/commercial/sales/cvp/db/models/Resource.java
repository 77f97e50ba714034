/*
 * Stores one sync cursor per SyncResourceType, keyed by that type, and hands the sync of a JSON
 * folder to the type, passing itself along with the folder and timestamp.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource {

	@DatabaseField(id = true)
	SyncResourceType resourceType;

	@DatabaseField
	long timestamp;

	public Resource() {

	}

	public Resource(SyncResourceType type) {
		this.resourceType = type;
		this.timestamp = 0l;
	}

	public int sync(JSONObject folder, long timestamp) throws JSONException, SQLException {
		try {
			return resourceType.sync(this, folder, timestamp);
		} catch (RuntimeException e) {
			// Runtime failures are wrapped with the resource path and stored timestamp; checked
			// JSON and SQL exceptions pass through unchanged.
			throw new RuntimeException("Sync failed for " + resourceType.getPath() + " with timestamp = " + getTimestamp(), e);
		}
	}

	public SyncResourceType getResourceType() {
		return resourceType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
