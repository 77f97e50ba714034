package com.cynovia.commercial.sales.cvp.db.models;

import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the folder screen's centre panel: the current folder, the documents shown for it and
 * the documents selected among them. Documents are matched by kind (public/private) and id.
 */
public final class CenterScreenInfo {

	public interface OnRemoveDocumentListener {
		void onDocumentsRemoved(AbstractDocument... documents);
	}

	public interface OnAddDocumentListener {
		void onDocumentAdded(AbstractDocument document);
	}

	private Folder currentFolder;
	private final List<AbstractDocument> documents = new ArrayList<>();
	private final List<AbstractDocument> selected = new ArrayList<>();

	public synchronized Folder getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * A different folder starts with no documents and no selection until setDocuments.
	 */
	public synchronized void setCurrentFolder(Folder folder) {
		if (currentFolder == null || !currentFolder.equals(folder)) {
			documents.clear();
			selected.clear();
		}
		currentFolder = folder;
	}

	/**
	 * Selected documents that are no longer shown are dropped from the selection.
	 */
	public synchronized void setDocuments(List<AbstractDocument> newDocuments) {
		documents.clear();
		if (newDocuments != null) {
			documents.addAll(newDocuments);
		}
		for (AbstractDocument document : new ArrayList<>(selected)) {
			if (indexOf(documents, document) < 0) {
				selected.remove(document);
			}
		}
	}

	public synchronized AbstractDocument[] getCurrentDocuments() {
		return documents.toArray(new AbstractDocument[documents.size()]);
	}

	public synchronized boolean isCurrentFolderEmpty() {
		return documents.isEmpty();
	}

	public synchronized boolean currentFolderContainsDocument(AbstractDocument document) {
		return indexOf(documents, document) >= 0;
	}

	public synchronized AbstractDocument[] getSelectedDocuments() {
		return selected.toArray(new AbstractDocument[selected.size()]);
	}

	public synchronized int getSelectedCount() {
		return selected.size();
	}

	public synchronized void clearSelectedDocuments() {
		selected.clear();
	}

	public synchronized boolean isDocumentSelected(AbstractDocument document) {
		return indexOf(selected, document) >= 0;
	}

	public synchronized void invertSelected(AbstractDocument document) {
		int index = indexOf(selected, document);
		if (index >= 0) {
			selected.remove(index);
		} else {
			selected.add(document);
		}
	}

	public synchronized boolean areDocumentsSelected() {
		return !selected.isEmpty();
	}

	/**
	 * Demo tools cannot be packed, so at least one other selected document is needed.
	 */
	public synchronized boolean canPackageAndSend() {
		for (AbstractDocument document : selected) {
			if (!document.isDemoTool()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the package-and-send flag on the document's link to the current folder.
	 */
	public void setPackageAndSend(AbstractDocument document, boolean inPackageAndSend) {
		Folder folder = getCurrentFolder();
		if (document.isPublicDocumentVersion()) {
			FolderPublicDocument link = FolderPublicDocumentDao.findFolderPublicDocument(folder, document.asPublicDocumentVersion());
			if (link != null) {
				link.setInPackageAndSend(inPackageAndSend);
				FolderPublicDocumentDao.updateFolderPublicDocument(link);
			}
		} else if (document.isPrivateDocument()) {
			FolderPrivateDocument link = FolderPrivateDocumentDao.findFolderPrivateDocument(folder, document.asPrivateDocument());
			if (link != null) {
				link.setInPackageAndSend(inPackageAndSend);
				FolderPrivateDocumentDao.updateFolderPrivateDocument(link);
			}
		}
	}

	/**
	 * Links the document to the current folder (the folder's sync sends it later) and shows it.
	 */
	public void addDocument(AbstractDocument document, OnAddDocumentListener listener) {
		Folder folder = getCurrentFolder();
		FolderDao.refreshFolder(folder);
		folder.addDocument(document);
		folder.setDirtyState(SyncOperation.Update);
		FolderDao.updateFolder(folder);
		synchronized (this) {
			if (indexOf(documents, document) < 0) {
				documents.add(document);
			}
		}
		if (listener != null) {
			listener.onDocumentAdded(document);
		}
	}

	/**
	 * Marks the documents' links to the current folder as deleted (sent by the next folder sync),
	 * and removes the documents from the shown list and the selection.
	 */
	public void deleteDocuments(AbstractDocument[] toDelete, OnRemoveDocumentListener listener) {
		Folder folder = getCurrentFolder();
		for (AbstractDocument document : toDelete) {
			if (document.isPublicDocumentVersion()) {
				FolderPublicDocument link = FolderPublicDocumentDao.findFolderPublicDocument(folder, document.asPublicDocumentVersion());
				if (link != null) {
					link.setDeleted();
					link.setInPackageAndSend(false);
					FolderPublicDocumentDao.updateFolderPublicDocument(link);
				}
			} else if (document.isPrivateDocument()) {
				FolderPrivateDocument link = FolderPrivateDocumentDao.findFolderPrivateDocument(folder, document.asPrivateDocument());
				if (link != null) {
					link.setDeleted();
					link.setInPackageAndSend(false);
					FolderPrivateDocumentDao.updateFolderPrivateDocument(link);
				}
			}
			synchronized (this) {
				int index = indexOf(documents, document);
				if (index >= 0) {
					documents.remove(index);
				}
				index = indexOf(selected, document);
				if (index >= 0) {
					selected.remove(index);
				}
			}
		}
		if (folder != null) {
			FolderDao.refreshFolder(folder);
			folder.setDirtyState(SyncOperation.Update);
			FolderDao.updateFolder(folder);
		}
		if (listener != null) {
			listener.onDocumentsRemoved(toDelete);
		}
	}

	private static int indexOf(List<AbstractDocument> list, AbstractDocument document) {
		for (int i = 0; i < list.size(); i++) {
			AbstractDocument item = list.get(i);
			if (item.isPrivateDocument() == document.isPrivateDocument() && item.getId() == document.getId()) {
				return i;
			}
		}
		return -1;
	}
}
