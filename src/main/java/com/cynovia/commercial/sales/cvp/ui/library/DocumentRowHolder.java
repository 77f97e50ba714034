/*
 * Binds one document row of the CategoryAdapter list: the title, a type icon, and the document as
 * the tag of the thumbnail and the preview. The remove icon asks the folder activity's library
 * panel to confirm deletion of the document bound last. A long press on the preview toggles the
 * panel's edit mode. The holder lives as the row view's tag and is rebound whenever the view is
 * recycled.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class DocumentRowHolder {
    private CategoryAdapter adapter;
    /**
     * Replaced on every bind, so the remove click acts on the document the row shows now, not the
     * one it was created for.
     */
    private AbstractDocument document;
    RelativeLayout previewContainer;
    TextView titleView;
    ImageView thumbnail;
    ImageView removeIcon;
    View overlay;

    public DocumentRowHolder(CategoryAdapter adapter, View view) {
        this.adapter = adapter;
        this.previewContainer = (RelativeLayout) view.findViewById(R.id.relativeDocPrev);
        this.titleView = (TextView) view.findViewById(R.id.title_child_right_panel);
        this.thumbnail = (ImageView) view.findViewById(R.id.imageViewLibraryThumb);
        this.removeIcon = (ImageView) view.findViewById(R.id.remove_icon_child_right_panel);
        this.overlay = view.findViewById(R.id.imageViewOverlay);

        this.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.getFolderActivity().getLibraryPanel().confirmDelete(document);
            }
        });
        this.previewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adapter.getFolderActivity().getLibraryPanel().toggleEditMode();
                return true;
            }
        });
    }

    public final void bind(AbstractDocument document) {
        this.document = document;
        this.titleView.setText(document.getTitle());
        // The checks run in this order and the first match wins; if none matches, the thumbnail
        // keeps the image of the row's previous document.
        if (document.isPDF()) {
            thumbnail.setImageResource(R.drawable.list_material_pdf_220x220);
        } else if (document.isMovie()) {
            thumbnail.setImageResource(R.drawable.list_material_video_220x220);
        } else if (document.isImage()) {
            thumbnail.setImageResource(R.drawable.list_material_image_220x220);
        } else if (document.isMP3()) {
            thumbnail.setImageResource(R.drawable.list_material_sound_220x220);
        } else if (document.isYoutubeLink()) {
            thumbnail.setImageResource(R.drawable.list_material_youtube_220x220);
        } else if (document.isNormalLink()) {
            thumbnail.setImageResource(R.drawable.list_material_normallink_132x132);
        }

        thumbnail.setTag(document);
        previewContainer.setTag(document);
    }
}
