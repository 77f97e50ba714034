/*
 * Turns the library screen's current selection (section, tags and document type, set through the
 * setters) into an array of documents. For My Materials, getDocuments queries private documents
 * directly. For the other sections, buildWhere builds an ORMLite where-clause over public document
 * versions, and getDocuments adds private documents for Favorites and Search. The setters only
 * store state, and each getDocuments call reads whatever values are set at that moment.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentTagDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class LibraryDocumentQuery {

    private LibraryAdapter.LibrarySection tab;
    /**
     * A null or empty array means no tag filter; otherwise buildWhere groups the tags by category.
     */
    private Tag[] tags;
    private DocumentType documentType;

    public final void setTags(Tag... tags) {
        this.tags = tags;
    }

    public final void setDocumentType(DocumentType type) {
        this.documentType = type;
    }

    public final void setTab(LibraryAdapter.LibrarySection tab) {
        this.tab = tab;
    }

    /**
     * ORMLite keeps added clauses on a stack, and and(n) or or(n) fold the last n clauses into
     * one, so t must equal the number of clauses left on the stack for the final and(t) to join
     * exactly all of them.
     */
    private Where<PublicDocumentVersion, Integer> buildWhere() throws SQLException {

        // number of top-level clauses to be joined with AND
        int t = 0;
        // Grouping on baseId yields one row per baseId rather than one per version.
        Where<PublicDocumentVersion, Integer> where = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").where();

        if (this.tab == LibraryAdapter.LibrarySection.Library) {
            t++;
            where.eq("isLiveVersion", true);

            if (this.tags != null && this.tags.length > 0) {
                final Category[] categories = Category.getAll(this.tags);
                // Each category becomes one OR clause over its tags, and the categories are ANDed
                // below, so a document must carry at least one selected tag from every selected
                // category.
                for (Category category : categories) {
                    final Tag[] categoryTags = category.filterByCategory(this.tags);
                    for (Tag categoryTag : categoryTags) {
                        // The subquery gives the ids of the versions carrying this tag.
                        final QueryBuilder<PublicDocumentTag, Integer> documentTagIdQuery = PublicDocumentTagDao
                                .getDao().queryBuilder();
                        documentTagIdQuery.selectColumns("document_id");
                        documentTagIdQuery.where().eq("tag_id", categoryTag.getId());
                        where.in("id", documentTagIdQuery);
                    }
                    where.or(categoryTags.length);
                }
                // However many categories there are, they collapse into one clause, so t grows by
                // one; with a single category no and() is needed. Example: two categories plus
                // isLiveVersion, a document type and prePublished give t = 4 and a final and(4).
                t++;
                if (categories.length > 1) {
                    where.and(categories.length);
                }
            }
        } else if (this.tab == LibraryAdapter.LibrarySection.Favorites) {
            // Two separate clauses are pushed here, so t counts both.
            t += 2;
            where.eq("isLiveVersion", true);
            where.eq("favorite", true);
        } else if (this.tab == LibraryAdapter.LibrarySection.Updates) {
            t++;
            where.eq("isUpdatable", true);
        } else if (this.tab == LibraryAdapter.LibrarySection.Search) {
            t++;
            where.eq("isLiveVersion", true);
        }

        // Search ignores the document type. The pre-published type filters on not-deleted instead
        // of on the type column.
        if ((this.tab != LibraryAdapter.LibrarySection.Search)
                && this.documentType != null) {
            if (this.documentType.equals(DocumentType.PrePublishedDocuments)) {
                where.eq("isDeleted", false);
            } else {
                where.eq("type", this.documentType);
            }
            t++;
        }

        where.eq("prePublished",
                (this.tab != LibraryAdapter.LibrarySection.Search) && (this.documentType == DocumentType.PrePublishedDocuments));

        // The prePublished clause is always added. It is true only outside Search with the
        // pre-published type, so every other view excludes pre-published versions.
        t++;

        if (t == 0) {
            return null;
        } else if (t > 1) {
            where.and(t);
        }

        return where;
    }

    public final AbstractDocument[] getDocuments() {
        final long start = System.currentTimeMillis();
        try {

            // My Materials reads only private documents, skipping those marked deleted, deleted
            // while offline or pending a DELETE sync; and(3) joins those three clauses.
            if (this.tab == LibraryAdapter.LibrarySection.MyMaterials) {

                Where<PrivateDocument, Integer> where = PrivateDocumentDao.getDao().queryBuilder().where();
                where.ne("isDeleted", true);
                where.ne("deleteddWhileOffline", true);
                where.ne("operation", SyncAction.DELETE);
                where.and(3);

                List list = where.query();

                return (AbstractDocument[]) list.toArray(new AbstractDocument[list.size()]);
            }

            Where<PublicDocumentVersion, Integer> where = buildWhere();

            if (where == null) {
                List list = PublicDocumentVersionDao.getDao().queryForAll();
                return (AbstractDocument[]) list.toArray(new PublicDocumentVersion[list.size()]);
            }

            List<PublicDocumentVersion> documents = where.query();
            List<PrivateDocument> privateDocuments = new ArrayList<>();

            if (this.tab == LibraryAdapter.LibrarySection.Favorites) {
                // Private favorites are merged in unless the type is DiscoverySheet,
                // ValueCalculator or DemoTool.
                if ((this.documentType != null
                        && !this.documentType.equals(DocumentType.DiscoverySheet)
                        && !this.documentType.equals(DocumentType.ValueCalculator)
                        && !this.documentType.equals(DocumentType.DemoTool))
                        || this.documentType == null) {

                    QueryBuilder<PrivateDocument, Integer> arg = PrivateDocumentDao.getDao().queryBuilder();

                    Where<PrivateDocument, Integer> localWhere = arg.where();
                    localWhere.eq("favorite", true);
                    localWhere.ne("isDeleted", true);
                    localWhere.ne("deleteddWhileOffline", true);
                    localWhere.ne("operation", SyncAction.DELETE);
                    // The count 4 must match the four clauses pushed just above.
                    localWhere.and(4);

                    privateDocuments = arg.query();
                }
            }

            if (this.tab == LibraryAdapter.LibrarySection.Search) {
                // Search adds every private document, with no deletion filter.
                privateDocuments = PrivateDocumentDao.getDao().queryForAll();
            }

            // Public versions come first in the result, followed by private documents.
            List list = new ArrayList();
            list.addAll(documents);
            list.addAll(privateDocuments);

            return (AbstractDocument[]) list.toArray(new AbstractDocument[list.size()]);

        } catch (SQLException e) {
            // SQL failures reach the caller as unchecked exceptions.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, and prints the time for the whole call when debug
            // mode is on.
            if (AppConfig.debugMode) {
                System.out.println("getResult milis " + (System.currentTimeMillis() - start));
            }
        }
    }

}
