/*
 * Stores a public document as an ORMLite row in the "documents" table, owning a collection of
 * versions. The sync callbacks queue document and version changes on a BulkBatch. syncUpdate
 * reconciles the incoming versions against those held in PublicDocumentCache, deleting, creating
 * or updating each one. For demo tools, removeUnusedDemoToolVersions first prunes the incoming
 * versions. Both it and syncUpdate read PublicDocumentCache, so the cache must be loaded before
 * either create or update runs.
 */
package com.cynovia.commercial.sales.cvp.db.models.document;

import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DatabaseTable(tableName = "documents")
public class PublicDocument implements ResourceObject<PublicDocument> {

	/**
	 * Lets rows be inserted with the id they already carry instead of a generated one.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	int id;

	@DatabaseField(index = true)
	DocumentType type;

	/**
	 * Lazily loaded foreign collection of the versions that reference this document.
	 */
	@ForeignCollectionField(eager = false)
	Collection<PublicDocumentVersion> documentVersions;

	@DatabaseField
	boolean updatedWhileOffline = false;

	@DatabaseField(index = true)
	boolean favorite;
	
	/**
	 * Holds a stack trace captured at construction; it is not read within this class.
	 */
	private Throwable created;
	
	public PublicDocument() {
		created = new Exception();
	}

	public PublicDocument(int id) {
		this.id = id;
		this.created = new Exception();
	}
	
	/**
	 * Only documents not yet downloaded count. For example, two undownloaded private documents
	 * plus one downloaded document total 204800 bytes.
	 */
	public static long getTotalDownloadSize(List<AbstractDocument> documents) {
		long result = 0;
		for (AbstractDocument doc : documents) {
			result = doc.isDownloaded() ? result : result + doc.getDownloadSize();
		}
		return result;
	}

	@Override
	public void syncCreate(BulkBatch batch) {
        // Pruning first means only the kept versions are created.
        removeUnusedDemoToolVersions();
		batch.insert(this);

		Collection<PublicDocumentVersion> allDocumentVersions = getDocumentVersions();
		for (PublicDocumentVersion documentVersion : allDocumentVersions) {
			documentVersion.syncCreate(batch);
		}
	}

	@Override
	public void syncUpdate(BulkBatch batch, long syncTimestamp) {
        removeUnusedDemoToolVersions();

		// Insert or update is chosen by presence in the cache, not by a database lookup.
		PublicDocument existingDocument = PublicDocumentCache.getDocument(getId());
		if (existingDocument == null) {
			batch.insert(this);
		} else {
			batch.update(this);
		}

		List<PublicDocumentVersion> existingVersions = PublicDocumentCache.getVersionsOfDocument(this);

        if (AppConfig.debugMode)
            Log.d("devlog", "syncUpdate document " + existingDocument);

		//delete all existing versions not found in new versions
		List<PublicDocumentVersion> tempList = new ArrayList<PublicDocumentVersion>();
		// Existing versions that the incoming collection does not contain, by
		// PublicDocumentVersion.equals, are deleted.
		tempList.addAll(existingVersions);
		tempList.removeAll(getDocumentVersions());
		for (PublicDocumentVersion what : tempList) {
			what.syncDelete(batch);
		}

		//create/update desired versions
		List<PublicDocumentVersion> otherVersions = new ArrayList<PublicDocumentVersion>();
		otherVersions.addAll(getDocumentVersions());

		// Indexing stored versions by id lets each incoming version be either created or updated
		// against its stored counterpart.
		SparseArray<PublicDocumentVersion> map = new SparseArray<PublicDocumentVersion>();
		for (PublicDocumentVersion version : existingVersions) {
			map.put(version.getId(), version);
		}

		for (PublicDocumentVersion with : otherVersions) {
			PublicDocumentVersion what = map.get(with.getId());

            if (AppConfig.debugMode)
                Log.d("devlog", "syncUpdate version " + with);

			if (what == null) {
				with.syncCreate(batch);
			} else {
				with.syncUpdate(batch, what);
			}
		}
	}

    private void removeUnusedDemoToolVersions() {
        //keep only the newest demo tool version and the versions still used in a folder
        if (getType() == DocumentType.DemoTool && getDocumentVersions().size() > 0) {
            // sort
            ArrayList<PublicDocumentVersion> versionList = new ArrayList<PublicDocumentVersion>(getDocumentVersions());
            Collections.sort(versionList, new Comparator<PublicDocumentVersion>() {
                @Override
                public int compare(PublicDocumentVersion publicDocumentVersion, PublicDocumentVersion publicDocumentVersion2) {
                    // Sorts by descending id, so index 0 holds the version with the highest id.
                    return (publicDocumentVersion.getId() > publicDocumentVersion2.getId()) ? -1 : (publicDocumentVersion.getId() == publicDocumentVersion2.getId() ) ? 0 : 1;
                }
            });

            // remove
            getDocumentVersions().clear();
            // The collection is edited in place. The highest id is always kept; an older version
            // stays only if an undeleted folder entry references it. With ids 9, 8 and 5 and a
            // live folder entry for 5, the result is 9 and 5. This reads the folder cache, so
            // PublicDocumentCache must be initialised.
            getDocumentVersions().add(versionList.remove(0));  // add the newest version
            for (PublicDocumentVersion version : versionList) {
                FolderPublicDocument folderPublicDocument = PublicDocumentCache.getFolderDocument(version);
                if (folderPublicDocument != null) {
                    if (!folderPublicDocument.isDeleted()) {
                        getDocumentVersions().add(version);
                    }
                }
            }
        }
    }

    @Override
	public void syncDelete(BulkBatch batch) {
		batch.delete(this);

		// we need to remove the document versions too!
		PublicDocument existingDocument = PublicDocumentDao.getById(getId());
		if (existingDocument != null) {
			Collection<PublicDocumentVersion> existing = existingDocument.getDocumentVersions();

			for (PublicDocumentVersion documentVersion : existing) {
				documentVersion.syncDelete(batch);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the id alone, matching hashCode.
		return o instanceof PublicDocument && ((PublicDocument) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
    public String toString() {
        return "[Document id=" + id + " type=" + type + "]";
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public DocumentType getType() {
		return type;
	}

	public void setType(DocumentType type) {
		this.type = type;
	}

	public Collection<PublicDocumentVersion> getDocumentVersions() {
		return documentVersions;
	}

	public void setDocumentVersions(Collection<PublicDocumentVersion> documentVersions) {
		this.documentVersions = documentVersions;
	}
}
