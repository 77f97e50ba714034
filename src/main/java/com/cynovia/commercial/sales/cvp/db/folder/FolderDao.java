/*
 * Static helpers that read and write Folder rows through the ORMLite DAO from DatabaseManager,
 * rethrowing every SQLException as an unchecked RuntimeException. Plain lookups go straight to the
 * Dao, while the *WithSync methods let the Folder queue its own statements into a BulkBatch and
 * then run that batch. Queries use ORMLite's Where stack: each eq/ne/isNull call pushes a clause,
 * and and(n)/or(n) pop the last n clauses and combine them, so the call order decides how
 * conditions group.
 */
package com.cynovia.commercial.sales.cvp.db.folder;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import java.sql.SQLException;
import java.util.List;

public final class FolderDao {

    public static Dao<Folder, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(Folder.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Folder getFolderById(int id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Folder[] getAllFolders() {
        try {
            List<Folder> result = getDao().queryForAll();

            return result.toArray(new Folder[result.size()]);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Matches rows whose dirtyState is Insert, Update or null; or(3) folds the three pushed
     * clauses into one OR, so a null state also counts as dirty.
     */
    public static Folder[] getDirtyFolders() {
        try {
            QueryBuilder<Folder, Integer> statementBuilder = getDao().queryBuilder();
            Where<Folder, Integer> where = statementBuilder.where();

            where.eq("dirtyState", SyncOperation.Insert);
            where.eq("dirtyState", SyncOperation.Update);
            where.isNull("dirtyState");
            where.or(3);

            List<Folder> result = statementBuilder.query();

            return result.toArray(new Folder[result.size()]);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds the name through a SelectArg, compares it with SQL LIKE, and returns the first match's
     * id, or -1 when no row matches.
     */
    public static int getFolderIdByName(String name) {
        try {
            QueryBuilder<Folder, Integer> queryBuilder = getDao().queryBuilder();

            Where where = queryBuilder.where();
            SelectArg argName = new SelectArg();
            argName.setValue(name);
            where.like("name", argName).prepare();
            Folder folder = (Folder) where.queryForFirst();
            if (folder != null)
                return folder.getId();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return -1;
    }

    public static void updateFolder(Folder folder) {
        try {
            getDao().update(folder);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void refreshFolder(Folder folder) {
        try {
            getDao().refresh(folder);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Folder.syncCreate fills the batch and execute runs it; the update and delete variants below
     * follow the same two steps.
     */
    public static void createFolderWithSync(Folder folder) {
        BulkBatch batch = new BulkBatch();
        folder.syncCreate(batch);
        try {
            batch.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateFolderWithSync(Folder folder, long serverTimestamp) {
        BulkBatch batch = new BulkBatch();
        folder.syncUpdate(batch, serverTimestamp);
        // Logs the folder name and the batch size before execution, only when AppConfig.debugMode
        // is set.
        if (AppConfig.debugMode) {
            Log.d("NewSync", "updateAll " + folder.getName() + " " + batch.size());
        }
        try {
            batch.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteFolderWithSync(Folder folder) {
        BulkBatch batch = new BulkBatch();
        folder.syncDelete(batch);
        try {
            batch.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing personal folder is treated as an error and raises a RuntimeException instead of
     * returning null.
     */
    public static Folder getPersonalFolder() {
        try {
            Folder result = getDao().queryBuilder().where().eq("type", FolderType.PersonalFolder).queryForFirst();

            if (result == null) {
                throw new RuntimeException("No PersonalFolder found");
            }

            return result;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The inner query selects document_id from this folder's active links, and the outer count
     * keeps versions with isUpdatable true whose id is in that set.
     */
    public static long countUpdatablePublicDocuments(Folder folder) {
        try {
            QueryBuilder<FolderPublicDocument, Integer> fpdQueryBuilder = FolderPublicDocumentDao.getDao().queryBuilder();
            fpdQueryBuilder.selectColumns("document_id");

            // In SQL a comparison with NULL is never true, so ne alone would drop links with no
            // operation; isNull keeps them, and or(2) then and(2) yields folder_id = ? AND
            // (operation <> DELETE OR operation IS NULL).
            Where<FolderPublicDocument, Integer> fpdWhere = fpdQueryBuilder.where();
            fpdWhere.eq("folder_id", folder.getId());
            fpdWhere.ne("operation", SyncAction.DELETE);
            fpdWhere.isNull("operation");
            fpdWhere.or(2);
            fpdWhere.and(2);

            QueryBuilder<PublicDocumentVersion, Integer> pdvQueryBuilder = PublicDocumentVersionDao.getDao().queryBuilder();

            Where<PublicDocumentVersion, Integer> pdvWhere = pdvQueryBuilder.where();
            pdvWhere.eq("isUpdatable", true);
            pdvWhere.in("id", fpdQueryBuilder);
            pdvWhere.and(2);

            return pdvWhere.countOf();


        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
