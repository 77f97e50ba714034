/*
 * Sliding panel listing the documents picked for packing and sending, with a header giving their
 * count and total download size, a send action and an edit mode for removing entries. setDocuments
 * fills one shared list and builds two adapters over it: a plain one and one with remove icons.
 * The edit and cancel buttons, toggleEditMode and hide switch between these modes by flipping
 * which of those two buttons is visible. Sending shows a modal progress dialog and hands the list
 * to a PackageSender, whose launchEmail override dismisses that dialog and hides the panel.
 * confirmRemove keeps the list, the activity's selection and the folder views in step after each
 * removal.
 */
package com.cynovia.commercial.sales.cvp.ui.packandsend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.serviceapi.library.PackageSender;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PackAndSendDialog extends SlidingPanel
{

    /**
     * Builds every view from the pack_and_send layout and wires the listeners. Both adapters are
     * created only in setDocuments, so that must run before the edit or cancel buttons are used.
     */
    public PackAndSendDialog(FolderActivity folderactivity, int i)
    {
        super(folderactivity, i);
        documents = new ArrayList<AbstractDocument>();
        activity = folderactivity;
        contentView = activity.getLayoutInflater().inflate(R.layout.pack_and_send, null);
        closeButton = (ImageButton)contentView.findViewById(R.id.closeButton);
        sendButton = (Button)contentView.findViewById(R.id.sendMoveButton);
        editButton = (Button)contentView.findViewById(R.id.editMoveButton);
        cancelButton = (Button)contentView.findViewById(R.id.cancelMoveButton);
        recyclerView = (ListView)contentView.findViewById(R.id.packSendList);
        headerView = (TextView)contentView.findViewById(R.id.document_head);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                hide();
            }
        });
        // Dims the close button to half opacity on press (action 0, ACTION_DOWN) and restores it
        // on release or cancel (1 and 3). Returning false leaves the event unconsumed, so the
        // click listener still fires.
        closeButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionevent)
            {
                if (motionevent.getAction() == 0)
                {
                    closeButton.setAlpha(0.5F);
                } else
                if (motionevent.getAction() == 1 || motionevent.getAction() == 3)
                {
                    closeButton.setAlpha(1.0F);
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                // For this panel the send ends in launchEmail: after the superclass version runs,
                // the progress dialog is dismissed and the panel is hidden.
                PackageSender sender = new PackageSender(PackAndSendDialog.this) {

                    @Override
                    protected final void launchEmail()
                    {
                        super.launchEmail();
                        PackAndSendDialog.this.dismissProgress();
                        PackAndSendDialog.this.hide();
                    }
                };
                // onClick already runs on the UI thread, so runOnUiThread executes this at once.
                // progressDialog is therefore set before sendPackage starts, which dismissProgress
                // and setProgressMessage depend on.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run()
                    {
                        // The dialog is indeterminate and cannot be cancelled, so it stays up
                        // until dismissProgress runs.
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.loading_wait), false, false);
                    }
                });
                sender.setActivity(activity);
                sender.setDocuments(documents);
                sender.sendPackage();
            }
        });
        // Same press feedback as the close button: half opacity on down, full on up or cancel, and
        // the event is not consumed.
        sendButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionevent)
            {
                if (motionevent.getAction() == 0)
                {
                    sendButton.setAlpha(0.5F);
                } else
                if (motionevent.getAction() == 1 || motionevent.getAction() == 3)
                {
                    sendButton.setAlpha(1.0F);
                }
                return false;
            }
        });
        // Enters edit mode: edit is set to GONE (8), cancel to VISIBLE (0), and the list shows the
        // adapter with remove icons.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                editButton.setVisibility(8);
                cancelButton.setVisibility(0);
                recyclerView.setAdapter(editListAdapter);
                editListAdapter.notifyDataSetChanged();
            }
        });
        // Leaves edit mode by reversing the button states and returning to the plain adapter.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                editButton.setVisibility(0);
                cancelButton.setVisibility(8);
                recyclerView.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            }
        });
        setContent(contentView);
    }

    /**
     * Does the same switch as the two buttons, keyed on whether the edit button is VISIBLE (0).
     * The list adapter's long-press handler reaches it through the activity.
     */
    protected final void toggleEditMode()
    {
        if (editButton.getVisibility() == 0)
        {
            editButton.setVisibility(8);
            cancelButton.setVisibility(0);
            recyclerView.setAdapter(editListAdapter);
            editListAdapter.notifyDataSetChanged();
            return;
        } else
        {
            editButton.setVisibility(0);
            cancelButton.setVisibility(8);
            recyclerView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            return;
        }
    }

    /**
     * Asks before removing one document. The negative button has no listener, so choosing it only
     * closes the alert and the list is untouched.
     */
    public final void confirmRemove(final AbstractDocument abstractdocument)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.delete_selected_files);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel_upper, null);
        builder.setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                // After removal, the document's package-and-send mark is cleared on the center
                // screen, and the presenter's selection is replaced by the remaining list.
                documents.remove(abstractdocument);
                activity.getCenterScreenInfo().setPackageAndSend(abstractdocument, false);
                activity.getPresenter().getPackageAndSendSelection().setSelectedDocuments(documents);
                if (activity.getCurrentFolder().isPackageAndSendFailed())
                {
                    activity.getCurrentFolder().setPackageAndSendFailed(true);
                    FolderDao.updateFolder(activity.getCurrentFolder());
                    activity.loadFolders();
                }
                // The array is built from documents before setDocuments clears that list, so the
                // remaining entries survive and the header and both adapters are rebuilt for them.
                setDocuments(documents.toArray(new AbstractDocument[documents.size()]));
                activity.reloadFolderContent();
                // Removing the last document closes the panel.
                if (documents.size() == 0)
                {
                    hide();
                }
            }
        });
        builder.show();
    }

    @Override
    public final void onClose()
    {
        hide();
    }

    /**
     * Runs on the UI thread whichever thread calls it. It needs progressDialog to have been
     * created by a send, and it also tells the presenter the package was sent.
     */
    public final void dismissProgress()
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public final void run()
            {
                progressDialog.dismiss();
                activity.getPresenter().onPackageSent();
            }
        });
    }

    /**
     * Closing always returns the buttons to the non-edit state. The adapter is not swapped here,
     * but the next setDocuments picks the plain adapter because cancel is then hidden.
     */
    @Override
    public final void hide()
    {
        super.hide();
        editButton.setVisibility(0);
        cancelButton.setVisibility(8);
    }

    /**
     * Refills the existing list in place, so every holder of that list object sees the new
     * contents.
     */
    public final void setDocuments(AbstractDocument aabstractdocument[])
    {
        documents.clear();
        documents.addAll(Arrays.asList(aabstractdocument));
        // Sums getDownloadSize over all documents; the total is shown through formatFileSize in
        // the header.
        long l = 0L;
        for (AbstractDocument document : documents)
        {
            l = document.getDownloadSize() + l;
        }

        // The header is the count, the singular resource word for exactly one document and the
        // plural word otherwise (zero included), then the total size in brackets.
        StringBuilder stringbuilder = (new StringBuilder()).append(documents.size()).append(" ");
        int i;
        if (documents.size() == 1)
        {
            i = R.string.document_upper;
        } else
        {
            i = R.string.documents_upper;
        }
        headerView.setText(stringbuilder.append(activity.getString(i)).append(" (").append(StorageFiles.formatFileSize(l)).append(")").toString());
        // Both adapters read the same documents list and differ only in the flag, which is true
        // for the edit adapter.
        listAdapter = new PackAndSendListAdapter(activity, documents, false);
        editListAdapter = new PackAndSendListAdapter(activity, documents, true);
        // Keeps the current mode: a visible cancel button means edit mode, so the edit adapter is
        // shown.
        if (cancelButton.getVisibility() == 0)
        {
            recyclerView.setAdapter(editListAdapter);
            return;
        } else
        {
            recyclerView.setAdapter(listAdapter);
            return;
        }
    }

    /**
     * Appends s after the loading text in the progress dialog, on the UI thread; a send must have
     * created progressDialog first.
     */
    public final void setProgressMessage(final String s)
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public final void run()
            {
                progressDialog.setMessage(activity.getString(R.string.loading_wait) + " " + s);
            }
        });
    }

    private ImageButton closeButton;
    private Button sendButton;
    private Button editButton;
    private Button cancelButton;
    private ListView recyclerView;
    private TextView headerView;
    private List<AbstractDocument> documents;
    /**
     * Created anew by each send; it is null until the first send.
     */
    ProgressDialog progressDialog;
    private PackAndSendListAdapter listAdapter;
    private PackAndSendListAdapter editListAdapter;
    FolderActivity activity;
}
