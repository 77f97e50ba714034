/*
 * Handles dropping a dragged document onto a view. The drag carries the document id as plain text;
 * on drop the id is parsed and looked up through PublicDocumentVersionDao. The document found is
 * then handed to a DropCallback, which decides per target view whether a drop is accepted and then
 * receives it.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;

/**
 * Drag & Drop entre items
 */
public final class DocumentDragListener implements View.OnDragListener {

    /**
     * Implemented by the drop target; canAcceptDrop is asked before the clip text is read, so a
     * refusal skips the lookup entirely.
     */
    public interface DropCallback {
        boolean canAcceptDrop(View target);

        void onDocumentDropped(PublicDocumentVersion document);
    }

    private DropCallback folder;

    public DocumentDragListener(DropCallback panel) {
        this.folder = panel;
    }

    @Override
    public boolean onDrag(View view, DragEvent evt) {

        boolean retval = false;

        switch (evt.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only drags whose clip is described as plain text are taken; returning false here
                // opts this view out of the rest of the drag, so other payloads never reach
                // ACTION_DROP.
                retval = evt.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                retval = true;

                break;

            case DragEvent.ACTION_DRAG_EXITED:
                retval = true;

                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                retval = true;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                retval = true;
                break;

            case DragEvent.ACTION_DROP:
                // Only the first clip item is read; its text must be the decimal document id, so
                // "42" becomes 42 for getById.
                ClipData.Item item = evt.getClipData().getItemAt(0);

                if (folder.canAcceptDrop(view)) {
                    String documentId = (String) item.getText();
                    int id = Integer.parseInt(documentId);

                    PublicDocumentVersion document = PublicDocumentVersionDao.getById(id);
                    // A missing row is logged and the drop is reported as failed, so the callback
                    // only receives documents that exist.
                    if (document != null) {
                        folder.onDocumentDropped(document);
                        retval = true;
                    } else {
                        retval = false;
                        Log.e("Document", "Document not found " + id);
                    }

                } else {
                    retval = false;
                }
                break;

            default:
                retval = false;
                break;
        }

        return retval;
    }

}
