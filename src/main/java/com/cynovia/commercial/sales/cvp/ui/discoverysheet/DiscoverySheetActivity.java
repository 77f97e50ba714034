/*
 * Screen that shows a discovery sheet document as a form and, when opened for a folder that still
 * holds that document, lets the user edit its answers and save them into the folder. start()
 * passes the document id and an optional folder id as extras; setUpContent reads them back, picks
 * edit or read-only mode by whether a folder is left, wires the buttons and hands the sheet to a
 * form manager that builds the components. Edit mode loads the saved values into the form; saving
 * collects them back as JSON, stores them on the folder's document record and marks the folder for
 * a sync update.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverySheetActivity extends AbstractActivity {
    /**
     * Null means read-only mode; setUpContent clears it when the folder is missing or no longer
     * holds the document.
     */
    private Folder folder;
    private DiscoverySheet sheet;
    private LinearLayout componentsLayout;
    private DiscoverySheetFormManager renderer;

    /**
     * A null folder adds no folder extra, which setUpContent reads as -1 and so opens read-only.
     */
    public static void start(Context context, PublicDocumentVersion document, Folder folder) {
        Intent intent = new Intent(context, DiscoverySheetActivity.class);
        intent.putExtra("DocumentId", document.getId());
        if (folder != null) {
            intent.putExtra("FolderId", folder.getId());
        }
        context.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.ds_activity);
        super.setUpHeader(UserSettingsRepo.get(), 0, false, false, R.color.yellow_grey_fbce07);

        MGTextView title, subTitle;
        MGButton saveNCloseButton, closeButton;

        title = (MGTextView) findViewById(R.id.titleTextView);
        subTitle = (MGTextView) findViewById(R.id.subTitleTextView);
        componentsLayout = (LinearLayout) findViewById(R.id.componentsLayout);
        AnalyticsTracker.trackScreen(R.string.track_discovery_sheet);
        Intent intent = getIntent();
        int folderId = intent.getIntExtra("FolderId", -1);
        if (folderId != -1)
            folder = FolderDao.getFolderById(folderId);
        else
            folder = null;

        PublicDocumentVersion document = PublicDocumentVersionDao.getById(intent.getIntExtra("DocumentId", -1));
        FolderPublicDocument folderPublicDocument = FolderPublicDocumentDao.findFolderPublicDocument(folder, document);

        //Check Disc Sheet has been removed from folder, so in edit mode should be readonly
        if (folderPublicDocument == null || folderPublicDocument.isDeleted()) {
            folder = null;
        }


        //Set up Buttons
        saveNCloseButton = (MGButton) findViewById(R.id.saveDoneButton);
        closeButton = (MGButton) findViewById(R.id.cancelButton);

        // In edit mode save writes the form and then finishes; close asks first and finishes only
        // on yes, dropping unsaved changes.
        if (folder != null) {
            saveNCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    saveDocument();
                    finish();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    //Show Alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(DiscoverySheetActivity.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.leave_without_saving);
                    builder.setCancelable(false);
                    // A null listener lets No just dismiss the dialog and stay on the form.
                    builder.setNegativeButton(R.string.no_upper, null);

                    builder.setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    builder.show();
                }
            });
        } else { // read only
            // With nothing to save, the save button is hidden and close finishes at once.
            saveNCloseButton.setVisibility(View.GONE);
            closeButton.setText(R.string.close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    finish();
                }
            });
        }

        title.setText("");
        subTitle.setText(document.getTitle());

        sheet = document.dbGetDiscoverySheet();
        // Clearing first leaves only the components the manager adds below.
        componentsLayout.removeAllViews();
        try {
            renderer = new DiscoverySheetFormManager(sheet, componentsLayout);
        } catch (JSONException e) {
            // A JSONException while building the components is rethrown unchecked, which ends
            // setup.
            throw new RuntimeException(e);
        }
        // Values load only in edit mode; read-only mode loads nothing and marks every component
        // read-only.
        if (folder != null)
            renderer.loadValues(folder);
        else
            renderer.setAllReadOnly();

        // Starts the form scrolled to its top.
        findViewById(R.id.scrollView1).setScrollY(0);
    }

    /**
     * Looks up the folder's record for this sheet again, replaces its JSON data with a fresh
     * object of the current form values, then flags the folder dirty with an update operation and
     * stores it; if no record is found, nothing is written.
     */
    protected final void saveDocument() {
        FolderPublicDocument document = FolderPublicDocumentDao.findFolderPublicDocument(folder, sheet.getDocument());
        if (document != null) {
            JSONObject data = new JSONObject();
            renderer.collectValues(data);
            document.setJsonData(data);
            FolderPublicDocumentDao.updateFolderPublicDocument(document);

            folder.setDirtyState(SyncOperation.Update);
            FolderDao.updateFolder(folder);
        }
    }

}
