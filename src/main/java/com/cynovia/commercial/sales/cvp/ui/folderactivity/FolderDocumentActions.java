/*
 * Wraps a CenterScreenInfo, created per instance, that holds the folder screen's current folder,
 * its documents and the user's selection, and acts on that selection. Most getters forward to the
 * screen info, so its state is shared with every caller of getScreenInfo, such as
 * PackageAndSendSelection. Favorite toggling writes each changed document through its DAO and
 * FavoritesSync, then returns the selection through a SelectionCallback. Deletion goes through a
 * confirmation dialog. It then removes the documents from the screen info and, once that object's
 * listener reports the removal, from the package-and-send selection, and only then fires the
 * DeleteCallback.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cynovia.commercial.sales.cvp.db.models.CenterScreenInfo;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentBatchDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.Arrays;
import java.util.List;

/**
 * Manages document operations for the folder screen - favorites, selection, deletion.
 */
public final class FolderDocumentActions {
    
    /**
     * Created in the constructor and never reassigned, so a reference returned by getScreenInfo
     * stays valid for the life of this object.
     */
    private CenterScreenInfo screenInfo;
    /**
     * Used as the dialog context, to reach the presenter's package-and-send selection, and to
     * reload folders.
     */
    private FolderActivity activity;
    
    public FolderDocumentActions(FolderActivity activity) {
        this.screenInfo = new CenterScreenInfo();
        this.activity = activity;
    }
    
    /**
     * Callback for favorite toggle operations.
     */
    public interface SelectionCallback {
        /**
         * Called with the array that getSelectedDocuments returns after all favorite writes are
         * done.
         */
        void onResult(AbstractDocument[] selection);
    }
    
    /**
     * Callback for delete operations.
     */
    public interface DeleteCallback {
        /**
         * Called from the screen info's removal listener in deleteDocuments, after the
         * package-and-send selection and its count are updated.
         */
        void onComplete();
    }
    
    public CenterScreenInfo getScreenInfo() {
        return screenInfo;
    }
    
    public Folder getCurrentFolder() {
        return screenInfo.getCurrentFolder();
    }
    
    public AbstractDocument[] getCurrentDocuments() {
        return screenInfo.getCurrentDocuments();
    }
    
    public AbstractDocument[] getSelectedDocuments() {
        return screenInfo.getSelectedDocuments();
    }
    
    public int getSelectedCount() {
        return screenInfo.getSelectedCount();
    }
    
    public void clearSelection() {
        screenInfo.clearSelectedDocuments();
    }
    
    /**
     * Toggles the favorite flag of the selected documents: favorites all of them
     * unless every eligible one already is a favorite.
     */
    public void toggleFavorite(final SelectionCallback callback) {
        // Favorite everything if any selected, non-deleted document is not a favorite yet
        boolean hasUnfavoritedDocument = false;
        
        // First pass decides the target value. A public document that is not a favorite counts at
        // once. A private one counts only if it is not deleted, not deleted while offline and not
        // queued for a sync DELETE. Example: a selection of public A, already a favorite, and
        // private live B, not a favorite, gives true, so B is favorited and A stays. If both were
        // favorites the result is false and both are unfavorited.
        for (AbstractDocument document : getSelectedDocuments()) {
            if (!document.isFavorite()) {
                if (!document.isPrivateDocument()) {
                    hasUnfavoritedDocument = true;
                    break;
                }
                
                PrivateDocument privateDocument = document.asPrivateDocument();
                if (!privateDocument.isDeleted() && !privateDocument.isDeleteddWhileOffline() &&
                        privateDocument.getOperation() != SyncAction.DELETE) {
                    hasUnfavoritedDocument = true;
                    break;
                }
            }
        }
        
        // Update the favorite status of selected documents
        for (AbstractDocument document : getSelectedDocuments()) {
            if (document.isPrivateDocument()) {
                PrivateDocument privateDocument = document.asPrivateDocument();
                
                // Deleted and delete-pending private documents are left untouched, matching the
                // first pass, which ignored them.
                if (privateDocument.isDeleted() || privateDocument.isDeleteddWhileOffline() ||
                        privateDocument.getOperation() == SyncAction.DELETE) {
                    continue;
                }
                
                // Only documents whose flag differs are written, so documents that already match
                // cause no DAO update and no setFavorite call.
                if (privateDocument.isFavorite() != hasUnfavoritedDocument) {
                    privateDocument.setFavorite(hasUnfavoritedDocument);
                    PrivateDocumentDao.update(privateDocument);
                    FavoritesSync.setFavorite(privateDocument, hasUnfavoritedDocument);
                }
            } else {
                if (document.isFavorite() != hasUnfavoritedDocument) {
                    PublicDocumentVersion version = document.asPublicDocumentVersion();
                    version.setFavorite(hasUnfavoritedDocument);
                    PublicDocumentVersionDao.update(version);
                    FavoritesSync.setFavorite(version, hasUnfavoritedDocument);
                }
            }
        }
        
        // Downloads run only when favoriting. They cover the whole selection, including documents
        // that were already favorites or were skipped above.
        if (hasUnfavoritedDocument) {
            DocumentBatchDownloader.downloadAll(getSelectedDocuments());
        }
        
        // Pushes favorite changes only when a network is reported. Otherwise only the local DAO
        // updates and setFavorite calls above are made.
        if (ApiRequests.isNetworkAvailable()) {
            FavoritesSync.syncFavorites(null);
        }
        
        // The callback runs on every call, even when nothing changed or the selection is empty.
        callback.onResult(getSelectedDocuments());
    }
    
    /**
     * Shows confirmation dialog before deleting selected documents.
     */
    public void confirmDelete(final DeleteCallback callback) {
        // With nothing selected, the dialog only asks the user to select a document. With a
        // selection, it asks the user to confirm deletion.
        int messageId = getSelectedCount() > 0 ? R.string.delete_selected_files_folder
                : R.string.select_document;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(messageId);
        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setCancelable(false);
        
        if (getSelectedCount() == 0) {
            builder.setNegativeButton(null, null);
            builder.setPositiveButton(R.string.ok_upper, null);
        } else {
            builder.setNegativeButton(R.string.cancel_upper, null);
            builder.setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The count is checked again when OK is pressed, so nothing is deleted if the
                    // selection was emptied while the dialog was open.
                    if (getSelectedCount() > 0) {
                        deleteDocuments(getSelectedDocuments(), callback);
                        // Clears the screen selection right after deleteDocuments returns. The
                        // package-and-send cleanup happens separately, in the removal listener.
                        clearSelection();
                    }
                }
            });
        }
        
        builder.show();
    }
    
    /**
     * Deletes documents from the screen info and notifies when complete.
     */
    public void deleteDocuments(AbstractDocument[] documents, final DeleteCallback callback) {
        // The list view over the passed array is captured, so the listener removes exactly these
        // documents from the package-and-send set, whatever array the listener itself receives.
        final List<AbstractDocument> selectedList = Arrays.asList(documents);
        
        screenInfo.deleteDocuments(documents, new CenterScreenInfo.OnRemoveDocumentListener() {
            @Override
            public void onDocumentsRemoved(AbstractDocument... documents) {
                PackageAndSendSelection pkgSelection = activity.getPresenter().getPackageAndSendSelection();
                // getSelection returns the live set, so removeAll edits the package-and-send
                // selection in place before the activity refreshes its count.
                pkgSelection.getSelection().removeAll(selectedList);
                activity.updateSelectionCount(pkgSelection.getSelection());
                
                callback.onComplete();
            }
        });
    }
    
    public boolean isCurrentFolder(Folder folder) {
        // The null check makes "no current folder" return false instead of throwing a
        // NullPointerException.
        return screenInfo.getCurrentFolder() != null && screenInfo.getCurrentFolder().equals(folder);
    }
    
    public void resetCurrentFolderUpdates() {
        // Does nothing without a current folder. Otherwise it resets the folder's update count and
        // reloads the folder list so the change is shown.
        if (screenInfo.getCurrentFolder() != null) {
            screenInfo.getCurrentFolder().resetUpdateCount();
            activity.loadFolders();
        }
    }
    
    public boolean isDocumentSelected(AbstractDocument document) {
        return screenInfo.isDocumentSelected(document);
    }
    
    public void addDocument(AbstractDocument document, CenterScreenInfo.OnAddDocumentListener listener) {
        screenInfo.addDocument(document, listener);
    }
    
    public void addPublicDocumentIfMissing(PublicDocumentVersion version) {
        // Requires a current folder. The version is added when the folder has no link to it, or
        // only a link marked deleted. An existing live link leaves the folder unchanged.
        FolderPublicDocument folderDocument = screenInfo.getCurrentFolder().dbGetFolderDocument(version);
        if (folderDocument == null || folderDocument.isDeleted()) {
            screenInfo.getCurrentFolder().addDocument(version);
        }
    }
    
    public void refreshDocuments() {
        // Arrays.asList wraps the array returned by the screen info, so the list given to
        // setDocuments is backed by that same array.
        AbstractDocument[] currentDocs = screenInfo.getCurrentDocuments();
        screenInfo.setDocuments(Arrays.asList(currentDocs));
    }
    
    public boolean isNotInCurrentFolder(AbstractDocument document) {
        return !screenInfo.currentFolderContainsDocument(document);
    }
}
