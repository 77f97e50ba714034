/*
 * List adapter for the pack-and-send panel. Each row shows a document's title, thumbnail and type
 * icon, plus its size in KB for file documents. Rows are recycled through a ViewHolder stored as
 * the view's tag. A long press on a row toggles the panel's edit mode, and the remove icon, shown
 * only when multiSelect is set, asks the panel to confirm the removal. The adapter reads the list
 * it was given directly, so the panel's changes to that list appear after notifyDataSetChanged or
 * when a new adapter is set.
 */
package com.cynovia.commercial.sales.cvp.ui.packandsend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public final class PackAndSendListAdapter extends SelectionListAdapter
{
    /**
     * Caches a row's views and the document bound to the row most recently. Listeners created once
     * per row therefore act on whatever the recycled row shows now.
     */
    final class ViewHolder
    {

        AbstractDocument document;
        RelativeLayout layout;
        MGTextView title;
        MGTextView size;
        ImageView thumb;
        ImageView removeIcon;
        ImageView typeIcon;

        ViewHolder()
        {
        }
    }


    /**
     * The flag goes to the superclass; the pack-and-send panel passes true for its edit adapter
     * and false for the plain one.
     */
    public PackAndSendListAdapter(FolderActivity folderactivity, List<AbstractDocument> list, boolean flag)
    {
        super(flag);
        activity = folderactivity;
        inflater = folderactivity.getLayoutInflater();
        documents = list;
    }

    private AbstractDocument documentAt(int i)
    {
        return documents.get(i);
    }

    @Override
    public final Object getItem(int i)
    {
        return documentAt(i);
    }

    /**
     * Every row reports id 0, so rows carry no distinct ids.
     */
    @Override
    public final long getItemId(int i)
    {
        return 0L;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewHolder viewholder;
        // Views are looked up and listeners attached only when a row is inflated; a recycled row
        // gets them back from its tag.
        if (view == null)
        {
            viewholder = new ViewHolder();
            view = inflater.inflate(R.layout.row_pack_send_list, null);
            viewholder.layout = (RelativeLayout)view.findViewById(R.id.linear_itemgrid);
            viewholder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public final boolean onLongClick(View view1)
                {
                    // A long press switches the panel between the plain and edit lists; returning
                    // true consumes the event so no click follows.
                    activity.getPanelTab().toggleEditMode();
                    return true;
                }
            });
            viewholder.title = (MGTextView)view.findViewById(R.id.title_itemgrid);
            viewholder.title.setTextColorRes(R.color.grey_weak_404040);
            viewholder.size = (MGTextView)view.findViewById(R.id.textViewTypeSize);
            viewholder.size.setTextColorRes(R.color.grey_weak_404040);
            viewholder.thumb = (ImageView)view.findViewById(R.id.imageViewThumb);
            viewholder.typeIcon = (ImageView)view.findViewById(R.id.imageTypeDocument);
            viewholder.removeIcon = (ImageView)view.findViewById(R.id.remove_icon_itemgrid);
            // The listener reads holder.document when tapped, so it removes the document the row
            // shows at that moment, not the one it was first created for.
            final ViewHolder holder = viewholder;
            viewholder.removeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view1)
                {
                    activity.getPanelTab().confirmRemove(holder.document);
                }
            });
            view.setTag(viewholder);
        } else
        {
            viewholder = (ViewHolder)view.getTag();
        }
        AbstractDocument abstractdocument = documentAt(i);
        // The size is hidden first so a recycled row that showed a file document doesn't keep a
        // stale size.
        viewholder.size.setVisibility(8);
        if (abstractdocument.isPublicDocumentVersion() && abstractdocument.asPublicDocumentVersion().isFileDocument())
        {
            viewholder.size.setVisibility(0);
            // Float division by 1024: a download size of 1536 gives "1.5 KB".
            viewholder.size.setText((float)documents.get(i).getDownloadSize() / 1024L + " KB");
        }
        // Selected rows get a dark background with white title and size; other rows get a
        // transparent background with grey text.
        boolean flag = isSelected(i);
        viewholder.document = abstractdocument;
        RelativeLayout relativelayout = viewholder.layout;
        int j;
        if (flag)
        {
            j = R.color.grey_medium_weak_595959;
        } else
        {
            j = android.R.color.transparent;
        }
        relativelayout.setBackgroundResource(j);
        viewholder.title.setText(abstractdocument.getTitle());
        if (flag)
        {
            j = R.color.white_ffffff;
        } else
        {
            j = R.color.grey_medium_weak_595959;
        }
        viewholder.title.setTextColorRes(j);
        MGTextView mgtextview = viewholder.size;
        if (flag)
        {
            j = R.color.white_ffffff;
        } else
        {
            j = R.color.grey_medium_weak_595959;
        }
        mgtextview.setTextColorRes(j);
        // The image is chosen by whether the current folder already holds this document;
        // bindDocumentThumbnail is then given the same ImageView.
        viewholder.thumb.setImageResource(activity.getCenterScreenInfo().currentFolderContainsDocument(abstractdocument) ? R.drawable.library_add_box_added : R.drawable.library_add_box);
        // The remove icon appears only when multiSelect is set, and is hidden again on rows
        // recycled into a non-multiSelect list.
        if (multiSelect)
        {
            viewholder.removeIcon.setVisibility(0);
        } else
        {
            viewholder.removeIcon.setVisibility(8);
        }
        ViewHelper.bindDocumentThumbnail(abstractdocument, viewholder.thumb, viewholder.typeIcon, true, false);
        return view;
    }

    @Override
    public final int getCount()
    {
        return documents.size();
    }

    private LayoutInflater inflater;
    private FolderActivity activity;
    private List<AbstractDocument> documents;
}
