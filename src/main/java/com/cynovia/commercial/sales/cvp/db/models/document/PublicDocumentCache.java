/*
 * Holds a static, id-keyed in-memory index of public documents, their versions, version tags and
 * active folder entries, loaded from the DAOs and read during sync. initDocumentsCache must run
 * first; its returned versions are then passed to initTagsCache. isInitialized becomes true only
 * after both have run, because it also requires the tag map. The getters dereference their maps
 * directly, so they need the matching init to have run. clear drops all four maps so that the next
 * init reloads them.
 */
package com.cynovia.commercial.sales.cvp.db.models.document;

import android.util.SparseArray;

import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentTagDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;

import java.util.ArrayList;
import java.util.List;

public class PublicDocumentCache {

	/**
	 * Tags grouped by the id of the version they belong to.
	 */
	private static SparseArray<List<PublicDocumentTag>> documentTagsCache;

	private static SparseArray<PublicDocument> documentsCache;

	/**
	 * Versions grouped by the id of their owning document.
	 */
	private static SparseArray<List<PublicDocumentVersion>> versionsCache;
	
	/**
	 * Folder entries keyed by the version id they reference; a later entry for the same version
	 * replaces an earlier one.
	 */
	private static SparseArray<FolderPublicDocument> folderDocumentsCache;

	public static List<PublicDocumentVersion> initDocumentsCache(List<PublicDocument> documents) {

		List<PublicDocumentVersion> allVersions;
		// Once fully initialised, nothing is reloaded and an empty list is returned, so a later
		// initTagsCache call skips its work as well.
		if (isInitialized()) {
			allVersions = new ArrayList<>();
		} else {
			initFolderDocumentsCache();

			documentsCache = new SparseArray<>();
			versionsCache = new SparseArray<>();

			// Only the documents passed in are loaded, not the whole table.
			List<PublicDocument> tempDocuments = PublicDocumentDao.getByDocuments(documents);
			for (PublicDocument document : tempDocuments) {
				documentsCache.put(document.getId(), document);
			}

			allVersions = PublicDocumentVersionDao.getByDocuments(documents);
			for (PublicDocumentVersion version : allVersions) {
				int documentId = version.getDocument().getId();

				List<PublicDocumentVersion> rows = versionsCache.get(documentId);
				if (rows == null) {
					rows = new ArrayList<>();
					versionsCache.put(documentId, rows);
				}

				rows.add(version);
			}
		}

		return allVersions;
	}
	
	private static void initFolderDocumentsCache() {
		folderDocumentsCache = new SparseArray<FolderPublicDocument>();

		List<FolderPublicDocument> allVersions = FolderPublicDocumentDao.getActiveFolderDocuments();
		for (FolderPublicDocument document : allVersions) {
			int versionId = document.getDocument().getId();
			folderDocumentsCache.put(versionId, document);
		}
	}

	public static void initTagsCache(List<PublicDocumentVersion> allVersions) {

		if (!isInitialized()) {

			documentTagsCache = new SparseArray<>();
            try {
                List<PublicDocumentTag> allTags = PublicDocumentTagDao.getByDocumentVersions(allVersions);

                for (PublicDocumentTag tag : allTags) {
                    PublicDocumentVersion version = tag.getDocument();

                    // Tags without a version are skipped.
                    if ( version != null ) {
                        List<PublicDocumentTag> rows = documentTagsCache.get(version.getId());
                        if (rows == null) {
                            rows = new ArrayList<>();
                            documentTagsCache.put(version.getId(), rows);
                        }

                        rows.add(tag);
                    }
                }

            } catch (RuntimeException  e) {
                e.printStackTrace();
                clear();
            }
		}
	}

	public static void clear() {
		documentTagsCache = null;
		documentsCache = null;
		versionsCache = null;
		folderDocumentsCache = null;
	}

	public static boolean isInitialized() {
		return documentTagsCache != null && versionsCache != null && documentsCache != null;
	}

	public static List<PublicDocumentTag> getTagForVersion(PublicDocumentVersion version) {
		// A missing key gives a fresh empty list that is not stored. For a present key the cached
		// list itself is returned, so changes to it change the cache.
		List<PublicDocumentTag> result = documentTagsCache.get(version.getId());
		if (result == null) {
			return new ArrayList<>();
		}
		return result;
	}

	public static List<PublicDocumentVersion> getVersionsOfDocument(PublicDocument document) {
		List<PublicDocumentVersion> result = versionsCache.get(document.getId());
		if (result == null) {
			return new ArrayList<>();
		}
		return result;
	}
	
	public static PublicDocument getDocument(int documentId) {
		// Returns null for an id that is not cached.
		return documentsCache.get(documentId);
	}
	
	public static FolderPublicDocument getFolderDocument(PublicDocumentVersion version) {
		// Returns null when no active folder entry references the version. This map is not part of
		// isInitialized.
		return folderDocumentsCache.get(version.getId());
	}
}
