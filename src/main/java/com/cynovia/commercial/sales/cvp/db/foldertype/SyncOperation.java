/*
 * Names three kinds of record change: insert, update and delete.
 */
package com.cynovia.commercial.sales.cvp.db.foldertype;

public enum SyncOperation {
	Insert, Update, Delete
}
