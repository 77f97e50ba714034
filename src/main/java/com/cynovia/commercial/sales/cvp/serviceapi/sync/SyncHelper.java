/*
 * Reconciles a local collection against a remote one and queues the differences on a BulkBatch,
 * matching items by their syncSameItem key rather than equals. applySync wraps both sides in
 * SyncLists, then deletes local-only items, inserts remote-only items, and for items present on
 * both sides merges local fields into the remote copy before comparing, so only changed items are
 * updated. SyncList overrides indexOf, contains and remove so that ArrayList's removeAll, which
 * asks its argument's contains, uses that key match.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility functions for bulk operations with automatic sync
 */
public abstract class SyncHelper {

	public static <E extends SyncItem<E>> void applySync(Collection<E> localItems, Collection<E> remoteItems, BulkBatch batch) {
		SyncList<E> local = new SyncList<>(localItems);
		SyncList<E> remote = new SyncList<>(remoteItems);

		SyncList<E> localToDelete = new SyncList<>();
		localToDelete.addAll(local);
		// removeAll consults remote.contains, so an item is dropped here when any remote item has
		// the same key, leaving only items that no longer exist remotely.
		localToDelete.removeAll(remote);
		for (E obj : localToDelete) {
			batch.delete(obj);
		}

		SyncList<E> remoteToInsert = new SyncList<>();
		remoteToInsert.addAll(remote);
		remoteToInsert.removeAll(local);
		for (E obj : remoteToInsert) {
			batch.insert(obj);
		}

		SyncList<E> remoteToUpdate = new SyncList<>();
		remoteToUpdate.addAll(remote);
		// What remains are remote items with a key match in local, so the indexOf lookup below is
		// expected to find one.
		remoteToUpdate.removeAll(remoteToInsert);
		for (E remoteObj : remoteToUpdate) {
			E localObj = local.get(local.indexOf(remoteObj));
			// Local fields are copied into the remote object first, so both the content comparison
			// and any queued update use the merged object.
			remoteObj.syncUpdateLocalFields(localObj);
			if (!remoteObj.syncContentEquals(localObj)) {
				batch.update(remoteObj);
			}
		}
	}

	public interface SyncItemKey<E> {
		boolean syncSameItem(Object obj);
	}

	public interface SyncItem<E> extends SyncItemKey<E> {
		boolean syncContentEquals(E obj);
		void syncUpdateLocalFields(E localObject);
	}

	/**
	 * List whose lookups match elements by {@link SyncItemKey#syncSameItem(Object)} instead of equals.
	 */
	public static final class SyncList<E extends SyncItemKey<E>> extends ArrayList<E> {
		public SyncList(Collection<E> collection) {
			super(collection);
		}

		public SyncList() {
		}

		@Override public final boolean contains(Object object) {
			return indexOf(object) >= 0;
		}

		@Override public final boolean remove(Object object) {
			int index = indexOf(object);
			if (index != -1) {
				// Removal goes by index because ArrayList.remove(Object) would match by equals
				// instead of by key.
				remove(index);
				return true;
			}
			return false;
		}

		@Override public final int indexOf(Object object) {
			// Scans a snapshot array; a null argument matches only a null element.
			Object[] array = this.toArray();
			if (object == null) {
				for (int i = 0; i < array.length; i++) {
					if (array[i] == null) {
						return i;
					}
				}
			} else {
				for (int i = 0; i < array.length; i++) {
					// Matching is one-directional: the argument's syncSameItem is called with each
					// element in turn, and the first hit wins.
					if (((SyncItemKey) object).syncSameItem(array[i])) {
						return i;
					}
				}
			}
			return -1;
		}
	}
}
