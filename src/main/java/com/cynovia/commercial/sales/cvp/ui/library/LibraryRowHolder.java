/*
 * Binds one document row of the LibraryAdapter list and routes its touches. Tapping the item area
 * tells the folder activity's presenter that the document was selected. Tapping the preview opens
 * the document in the library panel, and a long press on the preview enters edit mode, but only in
 * the MyMaterials section. bind shows the title, the publish date, whether the current folder
 * already holds the document, a thumbnail, and a download overlay whose width follows the
 * progress. It also stores the document as the tag that both click handlers read.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.text.SimpleDateFormat;

public final class LibraryRowHolder {
    private LibraryAdapter adapter;
    RelativeLayout root;
    RelativeLayout previewContainer;
    RelativeLayout itemContainer;
    TextView titleView;
    TextView dateView;
    ImageView thumbnail;
    ImageView checkIcon;
    ImageView pdfIcon;
    View overlay;
    SimpleDateFormat dateFormat;

    public LibraryRowHolder(LibraryAdapter adapter, View view) {
        this.adapter = adapter;
        this.root = (RelativeLayout) view;
        this.previewContainer = (RelativeLayout) view.findViewById(R.id.relativeDocPrev);
        this.itemContainer = (RelativeLayout) view.findViewById(R.id.relative_itemgrid);
        this.titleView = (TextView) view.findViewById(R.id.title_child_right_panel);
        this.dateView = (TextView) view.findViewById(R.id.date_child_right_panel);
        this.thumbnail = (ImageView) view.findViewById(R.id.imageViewLibraryThumb);
        this.checkIcon = (ImageView) view.findViewById(R.id.icon_child_right_panel_check);
        this.pdfIcon = (ImageView) view.findViewById(R.id.imageViewRightPDF);
        this.overlay = view.findViewById(R.id.imageViewOverlay);

        this.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The document comes from the tag set in bind, so a click always acts on the
                // document the row currently shows.
                AbstractDocument document = (AbstractDocument) view.getTag();
                adapter.getFolderActivity().getPresenter().onDocumentSelected(document);
            }
        });
        this.itemContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the item while it is pressed and restores it on release or cancel;
                // returning false leaves the event for the click listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    itemContainer.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    itemContainer.setAlpha(1f);
                }

                return false;
            }
        });
        this.previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbstractDocument document = (AbstractDocument) view.getTag();
                adapter.getFolderActivity().getLibraryPanel().openDocument(document);
            }
        });
        this.previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pressing the preview dims the whole row, not just the preview.
                    root.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    root.setAlpha(1f);
                }

                return false;
            }
        });
        this.previewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Outside MyMaterials the method returns false, so the long press is not reported
                // as handled.
                boolean handle = false;
                if (adapter.getSection().equals(LibraryAdapter.LibrarySection.MyMaterials)) {
                    adapter.getFolderActivity().getLibraryPanel().toggleEditMode();
                    handle = true;
                }
                return handle;
            }
        });

        // Day-month-year with 24-hour time, using the default locale and time zone.
        this.dateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm");
    }

    public final void bind(AbstractDocument document) {
        titleView.setText(document.getTitle());
        // format receives a millisecond count, which DateFormat accepts as a Number and formats as
        // a date.
        dateView.setText(dateFormat.format(document.getPublishedDateIfExistsInMilliseconds()));

        boolean added = adapter.getFolderActivity().getCenterScreenInfo().currentFolderContainsDocument(document);
        this.checkIcon.setImageResource(added ? R.drawable.library_add_box_added : R.drawable.library_add_box);
        // The PDF badge is hidden on every bind so a recycled row does not keep it;
        // bindDocumentThumbnail receives it along with the thumbnail.
        this.pdfIcon.setVisibility(View.GONE);

        // Reset to the launcher icon first so the image of the previous document is not kept.
        thumbnail.setImageResource(R.drawable.ic_launcher);
        ViewHelper.bindDocumentThumbnail(document, thumbnail, pdfIcon, true, false);

        int progress = adapter.getDownloadProgress(document);
        // At 100 the preview is fully opaque and the overlay is hidden. Below 100 the preview is
        // half transparent and the overlay spans that share of the thumbnail's measured width: 40
        // on a 220 px thumbnail gives 88 px, and an unmeasured thumbnail gives 0.
        previewContainer.setAlpha(progress == 100 ? 1f : 0.5f);
        overlay.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
        overlay.getLayoutParams().width = progress != 100 ? thumbnail.getMeasuredWidth() * progress / 100 : 0;
        overlay.requestLayout();

        // Tags are set last; the click listeners read them to find the document.
        itemContainer.setTag(document);
        previewContainer.setTag(document);
    }

}
