/*
 * Keeps the set of documents marked for packaging and sending, separate from the screen selection
 * held by FolderDocumentActions. Every change ends in updateSelection. That method adopts the
 * given set, clears a failed package-and-send flag on the current folder once the set is empty,
 * and passes the set to the activity. togglePackageAndSend moves the screen selection into or out
 * of this set and mirrors each change into the screen info.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the "Package and Send" document selection.
 */
public final class PackageAndSendSelection {

    private FolderActivity activity;
    /**
     * A HashSet, so membership depends on AbstractDocument equality and a document added twice is
     * kept once. Callers of getSelection receive this live set.
     */
    private Set<AbstractDocument> selectedDocuments;

    public PackageAndSendSelection(FolderActivity activity) {
        this.selectedDocuments = new HashSet<AbstractDocument>();
        this.activity = activity;
    }

    /**
     * Updates the package and send selection.
     */
    public void setSelectedDocuments(List<AbstractDocument> documents) {
        selectedDocuments.clear();
        // Duplicates in the list collapse to one entry before updateSelection runs.
        selectedDocuments.addAll(documents);
        updateSelection(selectedDocuments);
    }

    /**
     * Updates the package selection and refreshes UI.
     */
    public void updateSelection(Set<AbstractDocument> selection) {
        // Adopts the caller's set itself, not a copy, so later edits made by the caller also
        // change this selection.
        selectedDocuments = selection;
        Folder currentFolder = activity.getPresenter().getDocumentActions().getScreenInfo().getCurrentFolder();
        boolean hasSelection = selectedDocuments.size() > 0;

        // Emptying the selection clears a failed flag on the current folder, saves the folder and
        // reloads the folder list. Nothing is written while documents remain selected or when
        // there is no current folder.
        if (selectedDocuments.isEmpty() && currentFolder != null && currentFolder.isPackageAndSendFailed()) {
            currentFolder.setPackageAndSendFailed(false);
            FolderDao.updateFolder(currentFolder);
            activity.loadFolders();
        }

        activity.updateSelectionState(selectedDocuments, hasSelection);
    }

    public boolean isSelected(AbstractDocument document) {
        return selectedDocuments.contains(document);
    }

    /**
     * Toggles package status for selected documents.
     */
    public void togglePackageAndSend() {
        FolderDocumentActions docActions = activity.getPresenter().getDocumentActions();

        boolean allSelected = true;
        // allSelected stays true only if every screen-selected document that is not a demo tool is
        // already in the set; an empty screen selection also leaves it true. Example: screen
        // selection {A, demo B} with set {A} gives true, so both are removed and unmarked. With an
        // empty set it gives false, and only A is added.
        for (AbstractDocument document : docActions.getSelectedDocuments()) {
            if (!selectedDocuments.contains(document) && !document.isDemoTool()) {
                allSelected = false;
            }
        }

        for (AbstractDocument document : docActions.getSelectedDocuments()) {
            if (allSelected) {
                selectedDocuments.remove(document);
                // In the removal case, demo tools are also passed to setPackageAndSend with false.
                docActions.getScreenInfo().setPackageAndSend(document, false);
            } else if (!selectedDocuments.contains(document) && !document.isDemoTool()) {
                selectedDocuments.add(document);
                docActions.getScreenInfo().setPackageAndSend(document, true);
            }
        }

        // Runs after the loop, so the activity and the folder flag see the final set; the
        // analytics event and the view refresh follow on every call.
        updateSelection(selectedDocuments);
        AnalyticsTracker.trackHsseLabelEvent(
                R.string.track_user_interaction,
                R.string.track_move_ps, "");
        activity.getPresenter().refreshPackageAndSendView();
    }

    public Set<AbstractDocument> getSelection() {
        return selectedDocuments;
    }

    public AbstractDocument[] toArray() {
        return selectedDocuments.toArray(new AbstractDocument[selectedDocuments.size()]);
    }

    public int size() {
        return selectedDocuments.size();
    }
}
