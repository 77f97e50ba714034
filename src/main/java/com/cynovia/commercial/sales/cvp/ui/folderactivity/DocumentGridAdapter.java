/*
 * Feeds a grid of document cells from an array of AbstractDocument that the owner replaces
 * wholesale through setDocuments. Each cell is a row_center_grid layout whose child views are
 * cached in a GridViewHolder stored as the view's tag, so recycled cells skip the lookups. How a
 * cell looks depends on the presenter held by FolderActivity: document selection drives the
 * background and title colour, and the package-and-send selection drives its icon.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Adapter para cada FileCategory section
 */
public class DocumentGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private FolderActivity activity;

    private AbstractDocument[] documents;

    /**
     * Passed to each GridViewHolder; when true the holder resizes the cell container to the pager
     * preview dimensions.
     */
    private boolean useLargeThumbs;

    public DocumentGridAdapter(FolderActivity activity, boolean largeThumbs) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.useLargeThumbs = largeThumbs;
    }

    public final void setDocuments(AbstractDocument[] dDocuments, boolean sort) {

        // Sorting works on the caller's array in place; titles compare ignoring case, so "apple",
        // "Banana", "cherry" keep that order.
        if (sort) {
            Arrays.sort(dDocuments, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    AbstractDocument doc1 = (AbstractDocument) object1;
                    AbstractDocument doc2 = (AbstractDocument) object2;
                    return doc1.getTitle().compareToIgnoreCase(doc2.getTitle());
                }
            });
        }

        this.documents = dDocuments;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public final AbstractDocument getDocument(int position) {
        return documents[position];
    }

    @Override
    public int getCount() {
        // Zero until setDocuments has supplied an array.
        return documents != null ? documents.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return documents[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;

        // A new cell gets its holder built once and stored as the tag; a recycled cell reuses the
        // holder found there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_center_grid, null);
            holder = new GridViewHolder(convertView, activity, useLargeThumbs);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        AbstractDocument document = documents[position];

        // A null entry keeps its grid slot but is made invisible, so the other cells do not shift.
        if (document != null) {

            boolean isSelected = activity.getPresenter().getDocumentActions()
                    .isDocumentSelected(document);
            holder.rootView.setVisibility(View.VISIBLE);
            holder.rootView
                    .setBackgroundResource(isSelected ? R.color.grey_medium_weak_595959
                            : R.drawable.list_selector_grey);

            holder.rootView.setAlpha(document.isDownloaded() ? 1f : 0.5f);

            holder.title.setText(document.getTitle());
            holder.title
                    .setTextColorRes(isSelected ? R.color.white_ffffff
                            : R.color.grey_medium_weak_595959);

            // Value 1 shows the old badge, 2 the updateable icon and 3 the new badge; any other
            // value hides all three. INVISIBLE rather than GONE keeps every cell laid out alike.
            int iconToShow = document.getIconToShow();

            holder.oldBadge.setVisibility(iconToShow == 1 ? View.VISIBLE
                    : View.INVISIBLE);
            holder.updateableIcon.setVisibility(iconToShow == 2 ? View.VISIBLE
                    : View.INVISIBLE);
            holder.newBadge.setVisibility(iconToShow == 3 ? View.VISIBLE
                    : View.INVISIBLE);

            holder.favouriteIcon.setVisibility(document.isFavoriteUI() ? View.VISIBLE
                    : View.INVISIBLE);

            PackageAndSendSelection packandSendSelection = activity
                    .getPresenter().getPackageAndSendSelection();
            holder.packAndSendIcon
                    .setVisibility(packandSendSelection.isSelected(document) ? View.VISIBLE
                            : View.INVISIBLE);

            holder.typeIcon.setVisibility(!document.isDiscoverySheet() && !document.isValueCalculator() ? View.VISIBLE : View.INVISIBLE);

            // Resets the thumbnail to a plain colour first so a recycled cell does not keep the
            // previous document's image before the thumbnail is bound.
            holder.thumb.setImageResource(R.color.grey_super_dark_999999);
            ViewHelper.bindDocumentThumbnail(document, holder.thumb,
                    holder.typeIcon, false, false);

        } else {
            holder.rootView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

}
