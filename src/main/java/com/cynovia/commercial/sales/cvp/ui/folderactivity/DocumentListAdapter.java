/*
 * Builds a sectioned list: documents are sorted by title, grouped by category name and flattened
 * into rows, with each category's header row placed before its documents. setDocuments stores the
 * array and notifyDataSetChanged rebuilds the rows, so any later call to notifyDataSetChanged
 * regroups from the stored array. getView inflates a title row or a document row depending on
 * getItemViewType. Document rows read selection and package-and-send state from the activity's
 * presenter.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.util.MenuOrderComparator;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DocumentListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FolderActivity activity;

    /**
     * Row wrapper holding one document; getDocument returns a document only for these rows.
     */
    private static final class DocumentRow extends ListRow {
        private AbstractDocument document;

        public DocumentRow(AbstractDocument document) {
            this.document = document;
        }

        public AbstractDocument getDocument() {
            return document;
        }

    }

    /**
     * Row wrapper holding a category name that is shown as a section title.
     */
    private static final class SectionHeaderRow extends ListRow {
        private String categoryName;

        public SectionHeaderRow(String dCategoryName) {
            this.categoryName = dCategoryName;

        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    /**
     * Common marker type so headers and documents can share the rows list.
     */
    private static class ListRow {
    }

    /**
     * Last array passed to setDocuments; null until then, which yields zero rows.
     */
    private AbstractDocument[] documents;
    /**
     * Flattened display order rebuilt by notifyDataSetChanged; the positions passed to getView and
     * getDocument index into it.
     */
    private List<ListRow> rows = new ArrayList<ListRow>();

    public DocumentListAdapter(FolderActivity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public final void setDocuments(AbstractDocument[] dDocuments) {

        // Sorts the caller's array in place, case-insensitive by title; the grouping below keeps
        // this order within each category.
        Arrays.sort(dDocuments, new Comparator<AbstractDocument>() {
            @Override
            public int compare(AbstractDocument doc1, AbstractDocument doc2) {
                return doc1.getTitle().compareToIgnoreCase(doc2.getTitle());
            }
        });

        this.documents = dDocuments;
        this.notifyDataSetChanged();
    }

    @Override
    public final void notifyDataSetChanged() {

        rows.clear();

        if (this.documents != null) {
            // Worked example: sorted titles "Apple"(X), "bolt"(Y), "Cable"(X) group into X:[Apple,
            // Cable] and Y:[bolt]; with X ordered first, the rows become header X, Apple, Cable,
            // header Y, bolt.
            Map<String, List<AbstractDocument>> map = new HashMap<String, List<AbstractDocument>>();

            for (AbstractDocument document : this.documents) {
                String categoryName = document.getCategoryName();

                if (!map.containsKey(categoryName)) {
                    map.put(categoryName, new ArrayList<AbstractDocument>());
                }

                map.get(categoryName).add(document);
            }

            Set<String> categories = map.keySet();
            String[] categoriesSorted = categories.toArray(new String[categories.size()]);
            // Category order comes from MenuOrderComparator rather than from the HashMap's key
            // order, which is unspecified.
            Arrays.sort(categoriesSorted, new MenuOrderComparator(activity));

            for (String categoryName : categoriesSorted) {
                rows.add(new SectionHeaderRow(categoryName));

                List<AbstractDocument> documents = map.get(categoryName);
                for (AbstractDocument document : documents) {
                    rows.add(new DocumentRow(document));
                }

            }
        }

        // The base notification is sent only after rows is complete, so the list reads a finished
        // set of rows.
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {

        return rows.size();
    }

    @Override
    public final Object getItem(final int position) {
        return getRow(position);
    }

    private ListRow getRow(int position) {
        return (ListRow) rows.get(position);
    }

    /**
     * Header rows return null, so callers must check the result before using it.
     */
    public final AbstractDocument getDocument(int position) {
        ListRow item = rows.get(position);

        if (item instanceof DocumentRow) {
            return ((DocumentRow) item).getDocument();
        } else {
            return null;
        }

    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    /**
     * Caches the header's title TextView on the recycled view.
     */
    final class TitleViewHolder {
        TextView titleView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View layout;

        int type = getItemViewType(position);

        // Type 0 is a header; the ListView only passes back a convertView of the same view type,
        // which is why the tag casts below hold.
        if (type == 0) {
            TitleViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new TitleViewHolder();

                convertView = inflater.inflate(R.layout.row_center_title, null);
                TextView title = (TextView) convertView.findViewById(R.id.textView_titleCenterList);
                viewHolder.titleView = title;

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (TitleViewHolder) convertView.getTag();
            }

            SectionHeaderRow row = (SectionHeaderRow) rows.get(position);
            if (row != null) {
                viewHolder.titleView.setText(row.getCategoryName());
            }

        } else {
            ListViewHolder viewHolder;

            if (convertView == null) {
                layout = inflater.inflate(R.layout.row_center_list, null);
                viewHolder = new ListViewHolder(layout);
                convertView = layout;

                layout.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }

            AbstractDocument document = ((DocumentRow) getRow(position)).getDocument();

            boolean isSelected = activity.getPresenter().getDocumentActions().isDocumentSelected(document);

            viewHolder.rootView.setBackgroundResource(isSelected ? R.color.grey_medium_weak_595959
                    : R.drawable.list_selector_grey);

            viewHolder.rootView.setAlpha(document.isDownloaded() ? 1f : 0.5f);

            viewHolder.title.setText(document.getTitle());
            viewHolder.title.setTextColorRes(isSelected ? R.color.white_ffffff : R.color.grey_medium_weak_595959);

            // typeSize is hidden first so a recycled row does not keep another document's text. It
            // is shown again only for public document versions that are file documents, as the
            // extension, optionally followed by a comma and the formatted file size.
            viewHolder.typeSize.setVisibility(View.GONE);
            if (document.isPublicDocumentVersion()) {
                PublicDocumentVersion version = (PublicDocumentVersion) document.asPublicDocumentVersion();

                if (version.isFileDocument()) {
                    String sizeFormatted = "";

                    String extension = version.getExtension();
                    if (!version.isYoutubeLink() || !version.isNormalLink()) {
                        sizeFormatted = ", " + StorageFiles.formatFileSize(version.getFileSize());
                    }

                    viewHolder.typeSize.setVisibility(View.VISIBLE);
                    viewHolder.typeSize.setText(extension + sizeFormatted);
                    viewHolder.typeSize.setTextColorRes(isSelected ? R.color.white_ffffff
                            : R.color.grey_medium_weak_595959);
                }

            }

            int iconToShow = document.getIconToShow();
            // Same mapping as the grid cells (1 old, 2 updateable, 3 new), but GONE lets the row
            // collapse the unused space.
            viewHolder.oldBadge.setVisibility(iconToShow == 1 ? View.VISIBLE : View.GONE);
            viewHolder.updateableIcon.setVisibility(iconToShow == 2 ? View.VISIBLE : View.GONE);
            viewHolder.newBadge.setVisibility(iconToShow == 3 ? View.VISIBLE : View.GONE);

            viewHolder.favouriteIcon.setVisibility(document.isFavoriteUI() ? View.VISIBLE : View.GONE);

            PackageAndSendSelection packandSendSelection = activity.getPresenter().getPackageAndSendSelection();
            viewHolder.packAndSendIcon.setVisibility(packandSendSelection.isSelected(document) ? View.VISIBLE
                    : View.GONE);

            // No thumbnail view is passed, so list rows only get their type icon bound.
            ViewHelper.bindDocumentThumbnail(document, null, viewHolder.typeIcon, true, true);

        }

        return convertView;
    }

    @Override
    public final int getItemViewType(final int position) {
        ListRow row = rows.get(position);

        return (row instanceof SectionHeaderRow) ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}
