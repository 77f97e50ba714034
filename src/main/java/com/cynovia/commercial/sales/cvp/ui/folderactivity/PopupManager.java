/*
 * Opens and closes the folder screen's dialogs: folder create/edit, document preview,
 * pack-and-send and the link window, and reports which are open for back handling. The folder
 * dialog is built anew on each show. The preview and pack-and-send dialogs are created on first
 * use and reused, so the mode passed on later calls has no effect. handleBackPress and
 * hasOpenDialog check the same four dialogs, the fourth being the activity's settings dialog.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.createfolder.CreateFolderView;
import com.cynovia.commercial.sales.cvp.ui.packandsend.PackAndSendDialog;
import com.cynovia.commercial.sales.cvp.ui.preview.DocumentPreview;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.video.AddLinkWindow;

/**
 * Manages popup dialogs and windows for the folder screen.
 */
public final class PopupManager {
    
    private FolderActivity activity;
    /**
     * Replaced on every showFolderDialog, so only the latest instance is checked on back press.
     */
    private CreateFolderView folderDialog;
    private DocumentPreview documentDialog;
    private PackAndSendDialog multiDocumentDialog;
    
    public PopupManager(FolderActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Shows the folder creation/edit dialog.
     */
    public void showFolderDialog(int mode, Folder folder) {
        folderDialog = new CreateFolderView(activity, mode);
        folderDialog.setValues(folder);
        folderDialog.show2();
    }
    
    public DocumentPreview getDocumentDialog() {
        return documentDialog;
    }
    
    /**
     * Shows the document preview dialog.
     */
    public void showDocumentDialog(AbstractDocument document, int mode, Folder folder) {
        // Created once. Later calls reuse it with its first mode and change only the folder and
        // the document.
        if (documentDialog == null) {
            documentDialog = new DocumentPreview(activity, mode);
        }
        
        // The folder is set before the document is loaded, and the dialog is shown last.
        documentDialog.setFolder(folder);
        documentDialog.show3(document);
        documentDialog.show2();
    }
    
    public PackAndSendDialog getMultiDocumentDialog() {
        return multiDocumentDialog;
    }
    
    /**
     * Shows the pack and send dialog for multiple documents.
     */
    public void showMultiDocumentDialog(AbstractDocument[] documents, int mode) {
        // Same lazy reuse as the preview dialog: the mode of the first call is kept.
        if (multiDocumentDialog == null) {
            multiDocumentDialog = new PackAndSendDialog(activity, mode);
        }
        
        multiDocumentDialog.setDocuments(documents);
        multiDocumentDialog.show2();
    }
    
    /**
     * Handles back press for popup dialogs. Returns true if a dialog was closed.
     */
    public boolean handleBackPress() {
        // Checked in a fixed order (folder, preview, pack-and-send, settings), stopping at the
        // first open dialog, so one back press closes at most one. Returns false when none is
        // open, leaving the back press to the caller.
        if (folderDialog != null && folderDialog.isOpen()) {
            folderDialog.hide();
            return true;
        }
        
        if (documentDialog != null && documentDialog.isOpen()) {
            documentDialog.hide();
            return true;
        }
        
        if (multiDocumentDialog != null && multiDocumentDialog.isOpen()) {
            multiDocumentDialog.hide();
            return true;
        }
        
        if (activity.getSettingsDialog() != null && activity.getSettingsDialog().isOpen()) {
            activity.getSettingsDialog().hide();
            return true;
        }
        
        return false;
    }
    
    /**
     * Refreshes the open button of the document dialog, if one exists.
     */
    public void dismissDocumentDialog() {
        // Does not hide the dialog. It only asks an existing preview to refresh its state, and
        // does nothing before the first preview is created.
        if (documentDialog != null) {
            documentDialog.refreshState();
        }
    }
    
    /**
     * Shows the link sharing window for videos or external links.
     */
    public void showShareLink(ShareObject shareObject, int mode) {
        // The window is shown before its fields are filled. Types are matched by exact string, and
        // any other type leaves the window empty.
        final AddLinkWindow window = new AddLinkWindow(activity, mode);
        window.show2();
        
        if (shareObject.getType().equals("youtube link")) {
            window.setYoutubeLink(shareObject.getValue());
            window.checkVideoUrl();
        }
        
        if (shareObject.getType().equals("link")) {
            window.setLinkUrl(shareObject.getValue());
            // The switch to the link tab is posted on the content view to run 300 ms later,
            // instead of happening at once.
            window.getContentView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    window.showLinkTab();
                }
            }, 300L);
        }
    }
    
    /**
     * Returns true if any popup dialog is currently open.
     */
    public boolean hasOpenDialog() {
        // Same four dialogs as handleBackPress, without closing any of them.
        return (folderDialog != null && folderDialog.isOpen()) ||
               (documentDialog != null && documentDialog.isOpen()) ||
               (multiDocumentDialog != null && multiDocumentDialog.isOpen()) ||
               (activity.getSettingsDialog() != null && activity.getSettingsDialog().isOpen());
    }
    
    /**
     * Returns true if the document dialog is open.
     */
    public boolean isDocumentDialogOpen() {
        return documentDialog != null && documentDialog.isOpen();
    }
}
