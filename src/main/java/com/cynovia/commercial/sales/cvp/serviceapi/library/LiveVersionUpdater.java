/*
 * Recomputes the live-version, updatable and update-notification flags of public document
 * versions, then the icon each folder entry shows. scheduleRefresh does this on a background
 * executor. It clears the flags, marks live versions of ordinary types (pre-published, then
 * published) and of file documents and demo tools, then flags updatable versions. It calls the
 * listener's primary hook and ends with applyIconUpdates, which classifies each version in a dirty
 * folder, writes iconToShow and calls the secondary hook. A baseId of -1 covers every document;
 * any other value limits each query to that base.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.os.AsyncTask;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LiveVersionUpdater {

	/**
	 * Only one dispatcher is held at a time and a new one replaces the previous. It is called from
	 * the background task, so its hooks can run off the main thread.
	 */
	public static void setListener(UiDispatcher listener) {
		LiveVersionUpdater.listener = listener;
	}

	public static void clearListener() {
		listener = null;
	}


	/**
	 * Always schedules a full recalculation in the background. When synchronous is false it also
	 * starts an icon pass through AsyncTask.execute; the scheduled task still ends with its own
	 * icon pass.
	 */
	public static void refreshAll(boolean synchronous) {
		scheduleRefresh(-1);

		if (!synchronous) {
			runRefresh(true);
		}
	}

	/**
	 * Runs only the icon pass, on the calling thread, so the caller blocks on the database work.
	 */
	public static void refreshNow() {
		runRefresh(false);
	}

	/**
	 * Limits the flag recalculation to versions sharing this version's baseId; the icon pass
	 * afterwards still covers every dirty folder.
	 */
	public static void refreshForVersion(PublicDocumentVersion version) {
		scheduleRefresh(version.getBaseId());
	}

	private static void runRefresh(final boolean async) {
		if (async) {
			AsyncTask.execute(new Runnable() {
				@Override
				public final void run() {
					applyIconUpdates();
				}
			});
		} else {
			applyIconUpdates();
		}
	}

	private static void applyIconUpdates() {
		// Maps each icon code to the FolderPublicDocument ids that should show it, so one UPDATE
		// is issued per icon code rather than one per row.
		final Map<Integer, List<Integer>> idIcons = new HashMap<Integer, List<Integer>>();

		for (Folder dirtyFolder : FolderDao.getDirtyFolders()) {

			PublicDocumentVersion[] docVersions = PublicDocumentVersionDao.getByIds(dirtyFolder.getDocumentIds());
			for (PublicDocumentVersion v : docVersions) {
				int icon = classifyVersion(dirtyFolder, v);

				Integer id = FolderPublicDocumentDao.getFolderPublicDocumentId(dirtyFolder, v.getId());


				// The key is created even when the folder entry id is null, so an icon code can
				// map to an empty list.
				if (!idIcons.containsKey(icon)) {
					idIcons.put(icon, new ArrayList<Integer>());
				}

				if (id != null) {
					idIcons.get(icon).add(id);
				}
			}
		}

		Set<Integer> keys = idIcons.keySet();
		for (Integer key : keys) {
			setIconToShow(key, idIcons.get(key));
		}

		// Read into a local once so that a concurrent clearListener between the check and the call
		// cannot lead to a call on null.
		UiDispatcher current = listener;
		if (current != null) {
			current.postSecondary();
		}
	}

	// Icon codes: 2 = updatable, 1 = newer version in folder, 3 = new, 0 = none
	public static int classifyVersion(Folder dirtyFolder, PublicDocumentVersion v) {
		// The checks run in priority order. A version that is both updatable and new gets 2, and 3
		// is returned only when the version is neither updatable nor has a newer version in the
		// folder.
		return v.isUpdatable() ? 2 : (FolderPublicDocumentDao.hasNewerVersionInFolder(dirtyFolder, v) ? 1 : (v.isNew() ? 3 : 0));
	}

	public static void setIconToShow(Integer iconType, List<Integer> idIcons) {
		try {
			// Sets iconToShow to iconType in a single UPDATE for every id in the list.
			UpdateBuilder<FolderPublicDocument, Integer> udb = FolderPublicDocumentDao.getDao().updateBuilder();
			udb.where().in("id", idIcons);
			udb.updateColumnValue("iconToShow", iconType);
			udb.update();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static void scheduleRefresh(final int baseId) {
		// Runs as one background task. A SQLException in any step is rethrown unchecked and skips
		// the remaining steps, including the listener notification and the icon pass.
		IsolatedAsyncTask.runOnDefaultExecutor(new Runnable() {
			@Override
			public final void run() {
				// Clear previous states
				try {
					UpdateBuilder<PublicDocumentVersion, Integer> reset = PublicDocumentVersionDao.getDao().updateBuilder();
					// Clearing must come first because every later step only sets flags to true;
					// without it, versions that stopped qualifying would keep their old flags.
					reset.updateColumnValue("isLiveVersion", false);
					reset.updateColumnValue("isUpdatable", false);
					if (baseId != -1) {
						reset.where().eq("baseId", baseId);
					}

					reset.update();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}

				// Live versions of the other document types, pre-published and published
				updateLiveVersions(baseId, true);
				// The pre-published pass runs before the published pass, and each one only sets
				// isLiveVersion to true, so a base can end with a live version from each pass.
				updateLiveVersions(baseId, false);

				// Live versions of file documents and demo tools
				QueryBuilder<PublicDocumentVersion, Integer> acceptableVersionsQb;
				try {
					QueryBuilder<FolderPublicDocument, Integer> fpdIdsQb = FolderPublicDocumentDao.getDao().queryBuilder();
					fpdIdsQb.selectColumns("document_id");
					Where<FolderPublicDocument, Integer> fpdWhere = fpdIdsQb.where();
					fpdWhere.ne("operation", SyncAction.DELETE);
					// The isNull branch is needed because a NULL operation never satisfies a
					// not-equal test in SQL, so entries with no pending operation would otherwise
					// drop out.
					fpdWhere.isNull("operation");
					fpdWhere.or(2);

					acceptableVersionsQb = PublicDocumentVersionDao.getDao().queryBuilder();
					acceptableVersionsQb.selectColumns("id");
					Where<PublicDocumentVersion, Integer> where = acceptableVersionsQb.where();
					where.eq("type", DocumentType.FileDocument);
					where.eq("type", DocumentType.DemoTool);
					where.or(2);
					where.in("id", fpdIdsQb);
					// ORMLite's and(n) joins the last n clauses. The type OR counts as one clause
					// and the folder subquery as another, so adding the baseId filter makes three.
					// The counts must change whenever a clause is added or removed.
					if (baseId != -1) {
						where.eq("baseId", baseId);
						where.and(3);
					} else {
						where.and(2);
					}
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}

				QueryBuilder<PublicDocumentVersion, Integer> liveVersionsQb;
				try {
					// Fallback set: one id per baseId among non-deleted file documents and demo
					// tools whose base has no acceptable version, so bases missing from every
					// folder still get a live version.
					liveVersionsQb = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId");
					liveVersionsQb.orderBy("number", false);
					liveVersionsQb.selectColumns("id");

					QueryBuilder<PublicDocumentVersion, Integer> baseIdsQb = PublicDocumentVersionDao.getDao().queryBuilder();
					baseIdsQb.selectColumns("baseId");
					baseIdsQb.where().in("id", acceptableVersionsQb);

					Where<PublicDocumentVersion, Integer> where = liveVersionsQb.where();
					where.eq("type", DocumentType.FileDocument);
					where.eq("type", DocumentType.DemoTool);
					where.or(2);
					where.notIn("baseId", baseIdsQb);
					where.ne("isDeleted", true);
					if (baseId != -1) {
						where.eq("baseId", baseId);
						where.and(4);
					} else {
						where.and(3);
					}
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}

				try {
					// Marks the union of both sets as live.
					UpdateBuilder<PublicDocumentVersion, Integer> udb = PublicDocumentVersionDao.getDao().updateBuilder();
					Where<PublicDocumentVersion, Integer> where = udb.where();
					where.in("id", acceptableVersionsQb);
					where.in("id", liveVersionsQb);
					where.or(2);
					udb.updateColumnValue("isLiveVersion", true);
					udb.update();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}

				// These run after the live flags are written and before the listener is called, so
				// the primary notification comes after all flags are set.
				refreshUpdatableVersions(baseId);
				refreshBaseVersions(baseId);

				// Finally, notify listener
				UiDispatcher current = listener;
				if (current != null) {
					current.postPrimary();
				}

				// The icon code depends on isUpdatable, which has its final value only at this
				// point, so the icon pass runs last.
				applyIconUpdates();
			}
		});
	}

	/**
	 * Marks live versions of every type except file documents and demo tools, for one prePublished
	 * state. The first set holds one id per baseId among versions referenced by a folder entry
	 * that is not pending deletion. The second set holds one id per baseId for bases absent from
	 * the first set, without the folder condition, so a base with no version in a folder still
	 * gets a live one.
	 */
	private static void updateLiveVersions(int baseId, boolean preLiveVersion) {
		QueryBuilder<PublicDocumentVersion, Integer> liveVersionsQb;
		try {
			QueryBuilder<FolderPublicDocument, Integer> fpdIdsQb = FolderPublicDocumentDao.getDao().queryBuilder();
			fpdIdsQb.selectColumns("document_id");
			Where<FolderPublicDocument, Integer> fpdWhere = fpdIdsQb.where();
			fpdWhere.ne("operation", SyncAction.DELETE);
			fpdWhere.isNull("operation");
			fpdWhere.or(2);

			liveVersionsQb = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId");
			liveVersionsQb.orderBy("number", false);
			liveVersionsQb.selectColumns("id");
			Where<PublicDocumentVersion, Integer> where = liveVersionsQb.where();
			where.in("id", fpdIdsQb);
			where.eq("prePublished", preLiveVersion);
			where.ne("isDeleted", true);
			where.ne("type", DocumentType.FileDocument);
			where.ne("type", DocumentType.DemoTool);

			// The five filters are joined by and(5); the baseId filter makes six.
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(6);
			} else {
				where.and(5);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Find baseIds that need a new live version
		QueryBuilder<PublicDocumentVersion, Integer> whenLiveNotSetQb;
		try {
			whenLiveNotSetQb = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId");
			whenLiveNotSetQb.orderBy("number", false);
			whenLiveNotSetQb.selectColumns("id");

			QueryBuilder<PublicDocumentVersion, Integer> liveIdsQb = PublicDocumentVersionDao.getDao().queryBuilder();
			liveIdsQb.selectColumns("baseId");
			liveIdsQb.where().in("id", liveVersionsQb);

			Where<PublicDocumentVersion, Integer> where = whenLiveNotSetQb.where();
			where.notIn("baseId", liveIdsQb);
			where.eq("prePublished", preLiveVersion);
			where.ne("isDeleted", true);
			where.ne("type", DocumentType.FileDocument);
			where.ne("type", DocumentType.DemoTool);

			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(6);
			} else {
				where.and(5);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Mark both sets as live versions
		try {
			UpdateBuilder<PublicDocumentVersion, Integer> udb = PublicDocumentVersionDao.getDao().updateBuilder();
			Where<PublicDocumentVersion, Integer> where = udb.where();
			where.in("id", liveVersionsQb);
			where.in("id", whenLiveNotSetQb);
			where.or(2);

			udb.updateColumnValue("isLiveVersion", true);
			udb.update();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Flags published versions of ordinary types. A version becomes updatable when it is the id
	 * picked per base among versions in folders but not the id picked per base across all
	 * published versions. Before that, versions exactly one number behind their base's top row get
	 * need_notify_update, unless that number was already notified.
	 */
	private static void refreshUpdatableVersions(int baseId) {
		QueryBuilder<FolderPublicDocument, Integer> fpdDocIds = FolderPublicDocumentDao.getDao().queryBuilder();
		try {
			fpdDocIds.selectColumns("document_id");
			Where<FolderPublicDocument, Integer> where = fpdDocIds.where();
			where.ne("operation", SyncAction.DELETE);
			where.isNull("operation");
			where.or(2);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Latest published version per baseId among documents in folders
		QueryBuilder<PublicDocumentVersion, Integer> notAcceptedVersionsIds;
		try {
			notAcceptedVersionsIds = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			notAcceptedVersionsIds.orderBy("number", false);

			Where<PublicDocumentVersion, Integer> where = notAcceptedVersionsIds.where();
			where.in("id", fpdDocIds);
			where.eq("prePublished", false);
			where.ne("type", DocumentType.FileDocument);
			where.ne("type", DocumentType.DemoTool);
			where.ne("isDeleted", true);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(6);
			} else {
				where.and(5);
			}

			notAcceptedVersionsIds.selectColumns("id");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Latest published version per baseId overall
		QueryBuilder<PublicDocumentVersion, Integer> acceptedVersionsIds;
		try {
			acceptedVersionsIds = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			acceptedVersionsIds.orderBy("number", false);

			Where<PublicDocumentVersion, Integer> where = acceptedVersionsIds.where();
			where.eq("prePublished", false);
			where.ne("type", DocumentType.FileDocument);
			where.ne("type", DocumentType.DemoTool);
			where.ne("isDeleted", true);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(5);
			} else {
				where.and(4);
			}

			acceptedVersionsIds.selectColumns("id");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Flag versions one number behind the latest for update notification
		try {
			QueryBuilder<PublicDocumentVersion, Integer> updateAvailableQb = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			updateAvailableQb.orderBy("number", false);

			updateAvailableQb.selectColumns("id", "number", "baseId", "number_notified");
			Where<PublicDocumentVersion, Integer> where = updateAvailableQb.where();
			where.in("id", fpdDocIds);
			where.eq("prePublished", false);
			where.ne("type", DocumentType.FileDocument);
			where.ne("type", DocumentType.DemoTool);
			where.ne("isDeleted", true);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(6);
			} else {
				where.and(5);
			}

			// Example: the base query returns number 5 and the version in the folder has number 4
			// and number_notified 3. Then 5 − 4 = 1 and 4 ≠ 3, so the flag is set. With
			// number_notified 4, or a folder version numbered 3, it is not set.
			for (PublicDocumentVersion doc : updateAvailableQb.query()) {
				// Queries this base again with no folder, type or state filters and reads the
				// number of the first row returned.
				QueryBuilder<PublicDocumentVersion, Integer> qb = PublicDocumentVersionDao.getDao().queryBuilder();
				qb.groupBy("baseId").having("max(number)");
				qb.orderBy("number", false);
				qb.selectColumns("id", "number", "number_notified");
				Where<PublicDocumentVersion, Integer> whereObj = qb.where();
				whereObj.eq("baseId", doc.getBaseId());
				whereObj.and(1);

				if (qb.query().size() > 0) {
					if (qb.query().get(0).getNumber() - doc.getNumber() == 1 && doc.getNumber() != doc.getNumberNotified()) {
						UpdateBuilder<PublicDocumentVersion, Integer> ub = PublicDocumentVersionDao.getDao().updateBuilder();
						ub.where().in("id", doc.getId());
						ub.updateColumnValue("need_notify_update", true);
						ub.update();
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Versions that are not the latest overall
		try {
			Where<PublicDocumentVersion, Integer> where = PublicDocumentVersionDao.getDao().queryBuilder().where();
			where.in("id", notAcceptedVersionsIds);
			where.notIn("id", acceptedVersionsIds);
			where.and(2);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		try {
			// isUpdatable is only ever set to true here; the reset at the start of scheduleRefresh
			// is what clears it.
			UpdateBuilder<PublicDocumentVersion, Integer> ub = PublicDocumentVersionDao.getDao().updateBuilder();
			Where<PublicDocumentVersion, Integer> where = ub.where();
			where.in("id", notAcceptedVersionsIds);
			where.notIn("id", acceptedVersionsIds);
			where.and(2);
			ub.updateColumnValue("isUpdatable", true);
			ub.update();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Applies the same updatable and notification rules to file documents and demo tools. Folder
	 * entries count here only when their operation is CREATE, UPDATE or NULL, not whenever it
	 * differs from DELETE. The set across all versions excludes deleted versions, while the set
	 * from folders does not.
	 */
	private static void refreshBaseVersions(int baseId) {
		QueryBuilder<FolderPublicDocument, Integer> fpdDocIds = FolderPublicDocumentDao.getDao().queryBuilder();
		try {
			fpdDocIds.selectColumns("document_id");
			// The three operation tests are joined by or(3), so entries with any other operation
			// are excluded.
			Where<FolderPublicDocument, Integer> where = fpdDocIds.where();
			where.eq("operation", SyncAction.CREATE);
			where.eq("operation", SyncAction.UPDATE);
			where.isNull("operation");
			where.or(3);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Latest file document or demo tool version per baseId among documents in folders
		QueryBuilder<PublicDocumentVersion, Integer> notAcceptedVersionsIds;
		try {
			notAcceptedVersionsIds = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			notAcceptedVersionsIds.orderBy("number", false);
			notAcceptedVersionsIds.selectColumns("id");

			Where<PublicDocumentVersion, Integer> where = notAcceptedVersionsIds.where();
			where.eq("type", DocumentType.FileDocument);
			where.eq("type", DocumentType.DemoTool);
			where.or(2);
			where.in("id", fpdDocIds);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(3);
			} else {
				where.and(2);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Latest non-deleted file document or demo tool version per baseId overall
		QueryBuilder<PublicDocumentVersion, Integer> acceptedVersionsIds;
		try {
			acceptedVersionsIds = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			acceptedVersionsIds.orderBy("number", false);

			Where<PublicDocumentVersion, Integer> where = acceptedVersionsIds.where();
			where.eq("type", DocumentType.FileDocument);
			where.eq("type", DocumentType.DemoTool);
			where.or(2);
			where.eq("isDeleted", false);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(3);
			} else {
				where.and(2);
			}

			acceptedVersionsIds.selectColumns("id");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Flag versions one number behind the latest for update notification
		try {
			// Unlike the ordinary-type pass, ids in the accepted set are excluded here, so the
			// version picked for the base across all versions is never a candidate.
			QueryBuilder<PublicDocumentVersion, Integer> updateAvailableQb = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").having("max(number)");
			updateAvailableQb.orderBy("number", false);

			updateAvailableQb.selectColumns("id", "number", "baseId", "number_notified");
			Where<PublicDocumentVersion, Integer> where = updateAvailableQb.where();
			where.eq("type", DocumentType.FileDocument);
			where.eq("type", DocumentType.DemoTool);
			where.or(2);
			where.in("id", fpdDocIds);
			where.notIn("id", acceptedVersionsIds);
			if (baseId != -1) {
				where.eq("baseId", baseId);
				where.and(4);
			} else {
				where.and(3);
			}

			for (PublicDocumentVersion doc : updateAvailableQb.query()) {
				QueryBuilder<PublicDocumentVersion, Integer> qb = PublicDocumentVersionDao.getDao().queryBuilder();
				qb.groupBy("baseId").having("max(number)");
				qb.orderBy("number", false);
				qb.selectColumns("id", "number");

				Where<PublicDocumentVersion, Integer> whereObj = qb.where();
				whereObj.eq("baseId", doc.getBaseId());
				whereObj.and(1);

				if (qb.query().size() > 0) {
					// A flag needs a gap of exactly one: a top number of 7 against 6 qualifies,
					// against 5 it does not.
					if (qb.query().get(0).getNumber() - doc.getNumber() == 1) {
						if (doc.getNumber() != doc.getNumberNotified()) {
							UpdateBuilder<PublicDocumentVersion, Integer> ub = PublicDocumentVersionDao.getDao().updateBuilder();
							ub.where().in("id", doc.getId());
							ub.updateColumnValue("need_notify_update", true);
							ub.update();
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Versions that are not the latest overall
		try {
			UpdateBuilder<PublicDocumentVersion, Integer> ub = PublicDocumentVersionDao.getDao().updateBuilder();
			Where<PublicDocumentVersion, Integer> where = ub.where();
			where.in("id", notAcceptedVersionsIds);
			where.notIn("id", acceptedVersionsIds);
			where.and(2);
			ub.updateColumnValue("isUpdatable", true);
			ub.update();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Written by setListener and clearListener and read from background tasks; volatile makes a
	 * newly set value visible to those threads.
	 */
	private static volatile UiDispatcher listener;
}
