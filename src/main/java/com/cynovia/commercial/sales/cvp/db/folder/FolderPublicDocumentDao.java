/*
 * Queries and updates the link table that places PublicDocumentVersion rows in folders, rethrowing
 * every SQLException as a RuntimeException. Most reads filter to active links, where operation is
 * null or not DELETE, because a plain <> test in SQL drops null rows. Version-aware methods first
 * build a subquery over PublicDocumentVersion by baseId and number, then feed its ids into an IN
 * clause on the link table's document_id, so versions of one document are related through their
 * shared baseId. Callers receive lists, arrays, counts or a map from document id to icon.
 */
package com.cynovia.commercial.sales.cvp.db.folder;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FolderPublicDocumentDao {

    public static Dao<FolderPublicDocument, Integer> getDao() {
        try {
            return DatabaseManager.getDao2(FolderPublicDocument.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every active link, whatever folder it belongs to.
     */
    public static List<FolderPublicDocument> getActiveFolderDocuments() {
        try {
            Where<FolderPublicDocument, Integer> where = getDao().queryBuilder().where();
            where.ne("operation", SyncAction.DELETE);
            where.isNull("operation");
            where.or(2);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void createFolderPublicDocument(FolderPublicDocument newFolderPublicDocument) {
        try {
            getDao().create(newFolderPublicDocument);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateFolderPublicDocument(FolderPublicDocument folderPublicDocument) {
        try {
            getDao().update(folderPublicDocument);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null folder returns null; otherwise returns the first link for that folder and version,
     * whatever its operation.
     */
    public static FolderPublicDocument findFolderPublicDocument(Folder folder, PublicDocumentVersion documentVersion) {
        if (folder == null)
            return null;

        try {
            Where<FolderPublicDocument, Integer> where = getDao().queryBuilder().where();
            where.eq("folder_id", folder.getId());
            where.eq("document_id", documentVersion.getId());
            where.and(2);
            return where.queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the id column is selected, so the loaded entity is used just for its id; returns null
     * rather than -1 when no link exists, and folder must be non-null.
     */
    public static Integer getFolderPublicDocumentId(Folder folder, Integer documentId) {
        try {
            QueryBuilder queryBuilder = getDao().queryBuilder();
            queryBuilder.selectColumns("id");
            Where where = queryBuilder.where();

            where.eq("folder_id", folder.getId());
            where.eq("document_id", documentId);
            where.and(2);

            FolderPublicDocument document = (FolderPublicDocument) where.queryForFirst();
            if (document != null) {
                return document.getId();
            } else {
                return null;
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps document_id to iconToShow for every link in the folder, including links marked DELETE;
     * a later row for the same document overwrites an earlier one, and a null folder yields null
     * rather than an empty map.
     */
    public static Map<Integer, Integer> getDocumentIconMap(Folder folder) {
        if (folder == null)
            return null;

        try {
            QueryBuilder queryBuilder = getDao().queryBuilder();
            queryBuilder.selectColumns("document_id", "iconToShow");
            Where where = queryBuilder.where();
            where.eq("folder_id", folder.getId());
            GenericRawResults<String[]> rawResults = where.queryRaw();

            Map<Integer, Integer> iconMap = new HashMap<>();
            for (String[] iconRecord : rawResults.getResults()) {
                // Each raw record holds the selected columns in order, index 0 document_id and
                // index 1 iconToShow; parseInt throws NumberFormatException if either value is
                // null or non-numeric.
                iconMap.put(Integer.parseInt(iconRecord[0]), Integer.parseInt(iconRecord[1]));
            }

            return iconMap;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds links in any folder that point at this exact version id, active or not.
     */
    public static List<FolderPublicDocument> findFolderPublicDocumentsByVersion(PublicDocumentVersion publicDocumentVersion) {
        try {
            Where<FolderPublicDocument, Integer> where = FolderPublicDocumentDao.getDao().queryBuilder().where();
            where.eq("document_id", publicDocumentVersion.getId());
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only discovery sheets, value calculators and demo tools are checked; any other type returns
     * false without a query. For those types, it counts active links in this folder whose version
     * shares the baseId and has a greater number. For example, version 3 returns true if version 4
     * or 5 of the same base is linked there.
     */
    public static boolean hasNewerVersionInFolder(Folder folder, PublicDocumentVersion publicDocumentVersion) {
        if (!publicDocumentVersion.isDiscoverySheet() && !publicDocumentVersion.isValueCalculator() && !publicDocumentVersion.isDemoTool()) {
            return false;
        } else {
            long newerDocumentCount = 0;
            try {
                QueryBuilder<PublicDocumentVersion, Integer> pdvQueryBuilder = PublicDocumentVersionDao.getDao().queryBuilder();
                pdvQueryBuilder.selectColumns("id");

                Where<PublicDocumentVersion, Integer> pdvWhere = pdvQueryBuilder.where();
                pdvWhere.eq("baseId", publicDocumentVersion.getBaseId()); // newer versions of the same document
                pdvWhere.gt("number", publicDocumentVersion.getNumber());
                pdvWhere.and(2);

                QueryBuilder<FolderPublicDocument, Integer> fpdQueryBuilder = FolderPublicDocumentDao.getDao().queryBuilder();
                fpdQueryBuilder.setCountOf(true);

                Where<FolderPublicDocument, Integer> fpdWhere = fpdQueryBuilder.where();

                fpdWhere.in("document_id", pdvQueryBuilder);
                fpdWhere.eq("folder_id", folder.getId());
                fpdWhere.ne("operation", SyncAction.DELETE);
                fpdWhere.isNull("operation");
                fpdWhere.or(2);
                // and(3) pops the IN clause, the folder_id clause and the grouped operation OR, in
                // that push order.
                fpdWhere.and(3);

                newerDocumentCount = fpdWhere.countOf();

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            return newerDocumentCount > 0;
        }
    }

    /**
     * Returns link ids, not version ids. For a version numbered 5, the inner query matches numbers
     * 1 to 4 of that base but not 5 itself, and each matching active link in the folder
     * contributes one id.
     */
    public static List<Integer> getOlderVersionIds(Folder folder, PublicDocumentVersion publicDocumentVersion) {
        try {
            // all folder_public_document ids in the folder whose public_document_version
            // has the same baseId and a lower number, i.e. all older versions
            QueryBuilder<PublicDocumentVersion, Integer> pdvQueryBuilder = PublicDocumentVersionDao.getDao().queryBuilder()
                .selectColumns("id");

            Where<PublicDocumentVersion, Integer> pdvWhere = pdvQueryBuilder.where();
            pdvWhere.eq("baseId", publicDocumentVersion.getBaseId());
            pdvWhere.lt("number", publicDocumentVersion.getNumber());
            pdvWhere.and(2);

            QueryBuilder<FolderPublicDocument, Integer> fpdQueryBuilder = FolderPublicDocumentDao.getDao().queryBuilder();
            fpdQueryBuilder.selectColumns("id");

            Where<FolderPublicDocument, Integer> fpdWhere = fpdQueryBuilder.where();

            fpdWhere.in("document_id", pdvQueryBuilder);
            // in with a single value acts as folder_id = ?, so only this folder's links match.
            fpdWhere.in("folder_id", folder.getId());
            fpdWhere.ne("operation", SyncAction.DELETE);
            fpdWhere.isNull("operation");
            fpdWhere.or(2);
            fpdWhere.and(3);

            List<Integer> ids = new ArrayList<>();
            List<FolderPublicDocument> publicDocuments = fpdWhere.query();
            for (FolderPublicDocument document : publicDocuments) {
                ids.add(document.getId());
            }

            return ids;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the version ids of active links flagged inPackageAndSend and loads them with
     * PublicDocumentVersionDao.getByIds; a null folder passes an empty array. Arrays.asList wraps
     * the result in a fixed-size list, so callers cannot add or remove elements.
     */
    public static List<PublicDocumentVersion> getPackagedPublicVersions(Folder folder) {
        try {
            List<Integer> ids = new ArrayList<>();

            if (folder != null) {
                Where<FolderPublicDocument, Integer> where = getDao().queryBuilder().where();
                where.eq("folder_id", folder.getId());
                where.eq("inPackageAndSend", true);
                where.ne("operation", SyncAction.DELETE);
                where.isNull("operation");
                where.or(2);
                where.and(3);

                List<FolderPublicDocument> result = where.query();
                FolderPublicDocument[] docs = result.toArray(new FolderPublicDocument[result.size()]);
                for (FolderPublicDocument doc : docs) {
                    ids.add(doc.getDocument().getId());
                }
            }

            return Arrays.asList(PublicDocumentVersionDao.getByIds(ids.toArray(new Integer[ids.size()])));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The link subquery selects document_id for active links in the folder, and the outer query
     * returns those versions; folder must not be null.
     */
    public static PublicDocumentVersion[] getFolderPublicVersions(Folder folder) {
        try {
            QueryBuilder<FolderPublicDocument, Integer> folderDocumentQBuilder = getDao().queryBuilder();
            folderDocumentQBuilder.selectColumns("document_id");
            Where<FolderPublicDocument, Integer> folderDocumentWhere = folderDocumentQBuilder.where();
            folderDocumentWhere.eq("folder_id", folder.getId());
            folderDocumentWhere.ne("operation", SyncAction.DELETE);
            folderDocumentWhere.isNull("operation");
            folderDocumentWhere.or(2);
            folderDocumentWhere.and(2);

            QueryBuilder<PublicDocumentVersion, Integer> documentQBuilder = PublicDocumentVersionDao.getDao().queryBuilder();
            Where<PublicDocumentVersion, Integer> publicDocumentWhere = documentQBuilder.where();
            publicDocumentWhere.in("id", folderDocumentQBuilder);

            List<PublicDocumentVersion> folderDocuments = publicDocumentWhere.query();

            return folderDocuments.toArray(new PublicDocumentVersion[folderDocuments.size()]);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Although it takes one version, it matches by baseId, so it reports true when any version of
     * the same document has an active link in any folder.
     */
    public static boolean isVersionInAnyFolder(PublicDocumentVersion oldVersion) {
        try {

            QueryBuilder<PublicDocumentVersion, Integer> versionBuilder = PublicDocumentVersionDao.getDao().queryBuilder()
                .selectColumns("id");
            versionBuilder.where().eq("baseId", oldVersion.getBaseId());

            // The operation clauses are pushed and grouped first, then the IN clause; and(2) joins
            // the two, giving active links whose document is any version of that base.
            Where<FolderPublicDocument, Integer> where = FolderPublicDocumentDao.getDao().queryBuilder().where();
            where.ne("operation", SyncAction.DELETE);
            where.isNull("operation");
            where.or(2);
            where.in("document_id", versionBuilder);
            where.and(2);

            return where.countOf() > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts links with the same folder and document ids as the given link, ignoring operation;
     * the given link's folder and document must be set.
     */
    public static boolean isDocumentInFolder(FolderPublicDocument document) {
        try {
            long count = FolderPublicDocumentDao.getDao().queryBuilder().where()
                .eq("folder_id", document.getFolder().getId())
                .eq("document_id", document.getDocument().getId())
                .and(2)
                .countOf();
            return count > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (NullPointerException nullPointer) {
            // debugging

            if (FolderPublicDocumentDao.getDao() == null) {
                throw new NullPointerException("getDao() = null");
            }

            QueryBuilder queryBuilder = FolderPublicDocumentDao.getDao().queryBuilder();

            if (queryBuilder == null) {
                throw new NullPointerException("getDao().queryBuilder() = null");
            }

            Where where = queryBuilder.where();
            if (where == null) {
                throw new NullPointerException("getDao().queryBuilder().where() = null");
            }

            throw nullPointer;
        }
    }

    /**
     * Reads DemoTool versions that are neither live nor deleted, together with any version
     * referenced by an active link in any folder.
     */
    public static PublicDocumentVersion[] getDemoToolVersionsInFolders() {
        try {

            QueryBuilder<FolderPublicDocument, Integer> fpdQuery = FolderPublicDocumentDao.getDao().queryBuilder();
            Where<FolderPublicDocument, Integer> fpdWhere = fpdQuery.where();
            fpdWhere.ne("operation", SyncAction.DELETE);
            fpdWhere.isNull("operation");
            fpdWhere.or(2);
            fpdQuery.selectColumns("document_id");
            fpdQuery.distinct();

            QueryBuilder<PublicDocumentVersion, Integer> pdvQuery = PublicDocumentVersionDao.getDao().queryBuilder();
            Where<PublicDocumentVersion, Integer> pdvWhere = pdvQuery.where();
            pdvWhere.eq("type", DocumentType.DemoTool)
                .eq("isLiveVersion", false)
                .eq("isDeleted", false)
                .and(3);

            // or(2) joins the IN clause with the earlier three-way AND, so the query is (type =
            // DemoTool AND isLiveVersion = false AND isDeleted = false) OR id IN (active linked
            // document ids); a version satisfying either side is returned.
            pdvWhere.in("id", fpdQuery).or(2);

            List<PublicDocumentVersion> demoToolVersions = pdvQuery.query();

            return demoToolVersions.toArray(new PublicDocumentVersion[demoToolVersions.size()]);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
