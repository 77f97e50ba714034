/*
 * Queries the link table between folders and private documents, returning either the link rows or
 * the PrivateDocument rows they point at, and rethrows every SQLException as a RuntimeException. A
 * link counts as active when its operation is null or anything other than DELETE, and most queries
 * apply that test before touching documents. Two styles appear: getPackagedPrivateDocuments loads
 * links and then fetches documents by the collected ids, while the other document queries embed
 * the link query as an IN subquery.
 */
package com.cynovia.commercial.sales.cvp.db.folder;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class FolderPrivateDocumentDao {

    public static Dao<FolderPrivateDocument, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(FolderPrivateDocument.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateFolderPrivateDocument(FolderPrivateDocument folderPrivateDocument) {
        try {
            getDao().update(folderPrivateDocument);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a null folder without querying; otherwise returns the first link matching
     * both ids, or null. The operation column is not checked, so links marked DELETE are found
     * too.
     */
    public static FolderPrivateDocument findFolderPrivateDocument(Folder folder, PrivateDocument document) {
        if (folder == null)
            return null;

        try {
            Where<FolderPrivateDocument, Integer> where = getDao().queryBuilder().where();
            where.eq("folder_id", folder.getId());
            where.eq("document_id", document.getId());
            where.and(2);
            return where.queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the document ids of active links flagged inPackageAndSend and loads them via
     * PrivateDocumentDao.getByIds; a null folder leaves the list empty, and getByIds still
     * receives a zero-length array.
     */
    public static List<PrivateDocument> getPackagedPrivateDocuments(Folder folder) {
        try {
            List<Integer> ids = new ArrayList<>();

            if (folder != null) {
                // and(3) combines folder_id, inPackageAndSend and the operation OR, which or(2)
                // must already have grouped on the stack.
                Where<FolderPrivateDocument, Integer> where = getDao().queryBuilder().where();
                where.eq("folder_id", folder.getId());
                where.eq("inPackageAndSend", true);
                where.ne("operation", SyncAction.DELETE);
                where.isNull("operation");
                where.or(2);
                where.and(3);

                List<FolderPrivateDocument> result = where.query();
                FolderPrivateDocument[] docs = result.toArray(new FolderPrivateDocument[result.size()]);
                for (FolderPrivateDocument doc : docs) {
                    ids.add(doc.getDocument().getId());
                }
            }

            return PrivateDocumentDao.getByIds(ids.toArray(new Integer[ids.size()]));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null folder is not checked here, so folder.getId() throws a NullPointerException.
     */
    public static PrivateDocument[] getFolderPrivateDocuments(Folder folder) {
        try {
            QueryBuilder<FolderPrivateDocument, Integer> folderDocumentQBuilder = getDao().queryBuilder();
            folderDocumentQBuilder.selectColumns("document_id");
            Where<FolderPrivateDocument, Integer> folderDocumentWhere = folderDocumentQBuilder.where();
            folderDocumentWhere.eq("folder_id", folder.getId());
            folderDocumentWhere.ne("operation", SyncAction.DELETE);
            folderDocumentWhere.isNull("operation");
            folderDocumentWhere.or(2);
            folderDocumentWhere.and(2);

            QueryBuilder<PrivateDocument, Integer> documentQBuilder = PrivateDocumentDao.getDao().queryBuilder();
            Where<PrivateDocument, Integer> privateDocumentWhere = documentQBuilder.where();
            privateDocumentWhere.in("id", folderDocumentQBuilder);

            List<PrivateDocument> folderDocuments = privateDocumentWhere.query();

            return folderDocuments.toArray(new PrivateDocument[folderDocuments.size()]);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Spans all folders: distinct document ids of active links feed an IN subquery, and the outer
     * query keeps private documents that are neither deleted nor downloaded.
     */
    public static PrivateDocument[] getPendingDownloadDocuments() {

        try {

            QueryBuilder<FolderPrivateDocument, Integer> folderDocumentQBuilder = getDao().queryBuilder();

            folderDocumentQBuilder.selectColumns("document_id");
            Where<FolderPrivateDocument, Integer> folderDocumentWhere = folderDocumentQBuilder.where();
            folderDocumentWhere.ne("operation", SyncAction.DELETE);
            folderDocumentWhere.isNull("operation");
            folderDocumentWhere.or(2);
            folderDocumentQBuilder.distinct();

            // groupBy backendId returns one row per backendId, so several local documents that
            // share a backend id yield a single result; the query does not fix which row of a
            // group is returned.
            QueryBuilder<PrivateDocument, Integer> documentQBuilder = PrivateDocumentDao.getDao().queryBuilder().groupBy("backendId");
            Where<PrivateDocument, Integer> privateDocumentWhere = documentQBuilder.where();
            privateDocumentWhere.in("id", folderDocumentQBuilder);
            privateDocumentWhere.eq("isDeleted", false);
            privateDocumentWhere.eq("isDownloaded", false);
            privateDocumentWhere.and(3);

            List<PrivateDocument> documents = documentQBuilder.query();
            return documents.toArray(new PrivateDocument[documents.size()]);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
