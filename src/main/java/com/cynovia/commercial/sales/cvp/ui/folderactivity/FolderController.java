package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.CenterScreenInfo;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FolderSync;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.ViewStateController.ViewState;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks.TagActions;
import com.cynovia.commercial.sales.cvp.ui.libraryfilter.LibraryFilterPanel;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.ShareHandler;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;
import java.util.Set;

/**
 * Presenter of the folder screen: owns the panels, the centre panel's document actions, the
 * popups and the package-and-send selection, and keeps the current folder, the selection mode,
 * the pending share and the folder sync that queued actions wait for.
 */
public final class FolderController {

    private final FolderActivity activity;
    private final PanelController panelController;
    private final FolderDocumentActions documentActions;
    private final PopupManager popupManager;
    private final PackageAndSendSelection packageAndSendSelection;
    private final PendingActions pendingActions = new PendingActions();
    private final PresentationTimer presentationTimer = new PresentationTimer();

    private UserSettings userSettings;
    private boolean selectionMode;
    private boolean syncing;
    private ShareObject share;

    public FolderController(FolderActivity activity) {
        this.activity = activity;
        this.panelController = new PanelController(activity);
        this.documentActions = new FolderDocumentActions(activity);
        this.popupManager = new PopupManager(activity);
        this.packageAndSendSelection = new PackageAndSendSelection(activity);
        applySettings(UserSettingsRepo.get());
        // The header is wired before any panel can show or hide the platform picker.
        activity.setUpHeader(userSettings, getLibraryMode(), true, true, R.color.yellow_grey_fbce07);
    }

    public PanelController getPanelController() {
        return panelController;
    }

    public FolderDocumentActions getDocumentActions() {
        return documentActions;
    }

    public PopupManager getPopupManager() {
        return popupManager;
    }

    public PackageAndSendSelection getPackageAndSendSelection() {
        return packageAndSendSelection;
    }

    public PendingActions getPendingActions() {
        return pendingActions;
    }

    /** The documents waiting to be packed and sent, or null when none are. */
    public AbstractDocument[] getPendingPackage() {
        return packageAndSendSelection.size() > 0 ? packageAndSendSelection.toArray() : null;
    }

    /** The model whose document store is the centre panel's screen info. */
    public FolderController getModel() {
        return this;
    }

    public CenterScreenInfo getDocumentStore() {
        return documentActions.getScreenInfo();
    }

    /** The queue of attachments to send again: the package-and-send selection. */
    public FolderController getAttachmentQueue() {
        return this;
    }

    /** Keeps the documents that could not be attached queued for the next package and send. */
    public void retryAttachments(List<AbstractDocument> documents) {
        packageAndSendSelection.setSelectedDocuments(documents);
    }

    public void restoreState(Bundle extras) {
        if (extras == null) {
            return;
        }
        share = (ShareObject) extras.get("share");
        long startTime = extras.getLong("StartTime");
        if (AppConfig.debugMode && startTime > 0) {
            Log.i("Timing", "Start to folder screen: " + (System.currentTimeMillis() / 1000 - startTime) + "s");
        }
    }

    /** Hands a pending share once to ShareHandler, which reports to the listener. */
    public void setShareListener(ShareHandler.ShareListener listener) {
        if (share != null) {
            ShareObject shared = share;
            share = null;
            ShareHandler.handle(activity, shared, listener);
        }
    }

    public void pause() {
        presentationTimer.stopTimer();
        activity.refreshPanels();
    }

    public void release() {
        presentationTimer.stopTimer();
        pendingActions.clearPending();
    }

    /** UIB users only see a folder's description, not its client details. */
    public boolean isReadOnlyUser() {
        return userSettings.isUIBUser();
    }

    /** The user's branch: "GC", "UIB" or "DISTRIBUTOR". */
    public String getUserRole() {
        return userSettings.getBranchName();
    }

    public String getPresentationType() {
        return getUserRole();
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void applySettings(UserSettings settings) {
        userSettings = settings;
    }

    /** Runs the actions that waited for the folder sync, then rereads folders and content. */
    public void onSyncComplete() {
        syncing = false;
        Runnable[] actions = pendingActions.getPendingRunnables();
        pendingActions.clearPending();
        for (Runnable action : actions) {
            action.run();
        }
        activity.loadFolders();
        activity.reloadFolderContent();
    }

    public void onUserSettingsChanged() {
        applySettings(UserSettingsRepo.get());
        activity.setUpHeader(userSettings, getLibraryMode(), true, true, R.color.yellow_grey_fbce07);
    }

    /** Width in px of the sliding panels (document preview, pack and send, folder editor). */
    public int getLibraryMode() {
        return (int) (DeviceInfo.getScreenWidth() * 0.6f);
    }

    public boolean isPresentationMode() {
        return panelController.isPresentationMode();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void showEditOptions() {
        selectionMode = true;
        documentActions.clearSelection();
        activity.updateActionButtons();
    }

    public void cancelEdit() {
        applySelection(null, false);
    }

    /**
     * Leaves selection mode; when the current folder no longer exists, or waits to be deleted at
     * the next sync, the personal folder is shown instead.
     */
    public void clearSelection() {
        applySelection(null, false);
        Folder current = getCurrentFolder();
        Folder stored = current != null ? FolderDao.getFolderById(current.getId()) : null;
        if (current != null && (stored == null || stored.getDirtyState() == SyncOperation.Delete)) {
            showFolder(getPersonalFolder());
        }
    }

    /** Selects exactly the given documents (none for null) and sets the selection mode. */
    public void applySelection(Set<AbstractDocument> documents, boolean selectionMode) {
        this.selectionMode = selectionMode;
        documentActions.clearSelection();
        if (documents != null) {
            for (AbstractDocument document : documents) {
                documentActions.getScreenInfo().invertSelected(document);
            }
        }
        activity.resetSelectionUi();
        reloadDocuments();
    }

    public void openDocument(AbstractDocument document) {
        popupManager.showDocumentDialog(document, getLibraryMode(), getCurrentFolder());
    }

    public void openPackageAndSend() {
        if (packageAndSendSelection.size() > 0) {
            popupManager.showMultiDocumentDialog(packageAndSendSelection.toArray(), getLibraryMode());
        }
    }

    public void openFolderEditor() {
        popupManager.showFolderDialog(getLibraryMode(), getCurrentFolder());
    }

    public void onClick_CreateDeleteFolder() {
        popupManager.showFolderDialog(getLibraryMode(), null);
    }

    /** Redraws the package-and-send marks of the folder's documents. */
    public void refreshPackageAndSendView() {
        activity.refreshAfterLoad();
    }

    public void onPackageSent() {
        applySelection(null, false);
        activity.loadFolders();
    }

    /** Shows the current documents in the grid, redrawing their selection and package marks. */
    public void reloadDocuments() {
        DocumentSectionsView folderList = panelController.getFolderList();
        if (folderList != null) {
            AbstractDocument[] documents = documentActions.getCurrentDocuments();
            folderList.addDocuments(documents);
            folderList.setDocuments(documents);
        }
    }

    /** Adds a version chosen in the customer analysis tool to the current folder. */
    public void addDocumentVersion(final PublicDocumentVersion version) {
        // The answer of a folder sync in flight replaces the folder's links, so the add waits for it.
        if (syncing) {
            pendingActions.addPending(new Runnable() {
                @Override
                public void run() {
                    addDocumentVersion(version);
                }
            }, false);
            return;
        }
        documentActions.addPublicDocumentIfMissing(version);
        Folder folder = getCurrentFolder();
        if (folder.getDirtyState() == null) {
            folder.setDirtyState(SyncOperation.Update);
        }
        FolderDao.updateFolder(folder);
        syncFolderChanges();
    }

    public void dropDocument(PublicDocumentVersion version) {
        addDocumentVersion(version);
        if (ApiRequests.isNetworkAvailable()) {
            version.asyncDownload(null);
        }
        activity.reloadFolderContent();
    }

    /** A library row tap: the document leaves the current folder if it is in it, else joins it. */
    public void onDocumentSelected(final AbstractDocument document) {
        // The answer of a folder sync in flight replaces the folder's links, so the change waits for it.
        if (syncing) {
            pendingActions.addPending(new Runnable() {
                @Override
                public void run() {
                    onDocumentSelected(document);
                }
            }, false);
            return;
        }
        if (documentActions.isNotInCurrentFolder(document)) {
            documentActions.addDocument(document, new CenterScreenInfo.OnAddDocumentListener() {
                @Override
                public void onDocumentAdded(AbstractDocument added) {
                    if (ApiRequests.isNetworkAvailable()) {
                        added.asyncDownload(null);
                    }
                    activity.reloadFolderContent();
                    panelController.getLibraryPanel().getAdapter().notifyDataSetChanged();
                }
            });
        } else {
            documentActions.deleteDocuments(new AbstractDocument[]{document}, activity.new RefreshCallback());
        }
        syncFolderChanges();
    }

    private void syncFolderChanges() {
        if (ApiRequests.isNetworkAvailable()) {
            runWhenSynced(null, false);
        }
    }

    public Runnable createTagLoadTask(TagActions listener, Folder folder) {
        return new TagUpdateTask(this, listener, folder);
    }

    public Folder getCurrentFolder() {
        return documentActions.getCurrentFolder();
    }

    /**
     * The user's wizard step for a category (Category.LINEOFBUSINESS, SECTOR, SEGMENT,
     * CUSTOMEROFFERTYPE); a category the wizard does not ask for gets an unrestricted step of its own.
     */
    public StepWizard getCategoryFilter(int categoryId) {
        for (StepWizard step : StepWizardRepo.getAll()) {
            if (step.getCategoryId() == categoryId) {
                return step;
            }
        }
        StepWizard unrestricted = new StepWizard();
        unrestricted.setCategoryId(categoryId);
        return unrestricted;
    }

    /** Makes the folder current, with its package-and-send documents as the selection. */
    public void selectFolder(Folder folder) {
        documentActions.getScreenInfo().setCurrentFolder(folder);
        Set<AbstractDocument> selection = packageAndSendSelection.getSelection();
        selection.clear();
        selection.addAll(FolderPublicDocumentDao.getPackagedPublicVersions(folder));
        selection.addAll(FolderPrivateDocumentDao.getPackagedPrivateDocuments(folder));
        activity.updateSelectionState(selection, !selection.isEmpty());
    }

    /** Shows the folder's title, details and documents in the centre panel. */
    public void showFolder(Folder folder) {
        if (!documentActions.isCurrentFolder(folder)) {
            selectFolder(folder);
        }
        activity.showFolderDetails();
    }

    /** Leaves selection mode and redraws the centre panel for the current folder. */
    public void refresh() {
        applySelection(null, false);
        activity.refreshAfterLoad();
    }

    public Folder getPersonalFolder() {
        return FolderDao.getPersonalFolder();
    }

    public void deleteFolder(final Folder folder) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(folder.getName())
                .setNegativeButton(R.string.cancel_upper, null)
                .setPositiveButton(R.string.delete_upper, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.getMyListPanel().deleteFolder(folder);
                    }
                }).show();
    }

    /** After the folder was created or edited: it becomes current and the folder list is reread. */
    public void setSelectedFolder(Folder folder) {
        setSelectedFolder(folder, true);
    }

    /** As setSelectedFolder, and the library is filtered by the folder's tags until the user changes the filter. */
    public void setSelectedFolder(Folder folder, LibraryFilterPanel.OnFilterChangedListener onFilterChanged) {
        setSelectedFolder(folder, false);
        panelController.getFilterPanel().setFilter(true, onFilterChanged, folder.getTags());
    }

    public void setSelectedFolder(Folder folder, boolean reloadFolders) {
        if (folder != null) {
            documentActions.getScreenInfo().setCurrentFolder(folder);
            activity.showFolderDetails();
        }
        if (reloadFolders) {
            activity.loadFolders();
        }
    }

    /**
     * Uploads the changed folders, then runs the action; while a folder sync runs the action
     * waits for it. With refresh the panels cannot be swiped until then.
     */
    public void runWhenSynced(Runnable action, boolean refresh) {
        pendingActions.addPending(action, refresh);
        if (syncing) {
            return;
        }
        syncing = true;
        FolderSync.syncAll(new Runnable() {
            @Override
            public void run() {
                onSyncComplete();
            }
        });
    }

    public ViewState getState() {
        return panelController.getViewState().getState();
    }

    public void setState(ViewState state) {
        panelController.setViewState(state);
    }

    /** Before a switch between normal and presentation layout: leaves selection mode. */
    public void resetLayout() {
        if (selectionMode) {
            cancelEdit();
        }
    }

    public void onEnterPresentation() {
        presentationTimer.startTimer();
    }

    public void onRestoreNormal() {
        presentationTimer.stopTimer();
    }
}
