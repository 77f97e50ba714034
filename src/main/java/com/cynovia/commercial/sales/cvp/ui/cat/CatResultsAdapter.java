/*
 * Shows the query results as an expandable list, with one group per category name and each
 * document as a child row. setDocuments builds the groups from public document versions, orders
 * the groups by menu position, sorts each group's documents, and counts all children. Selection
 * state comes from the SelectionExpandableListAdapter base class and is shown as each row's
 * checkbox. CatActivity reads getTotalChildCount and the selection to label Select All.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.LibraryGroupObject;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionExpandableListAdapter;
import com.cynovia.commercial.sales.cvp.util.MenuOrderComparator;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class CatResultsAdapter extends SelectionExpandableListAdapter {

    private LayoutInflater inflater;
    private CatActivity activity;
    private LibraryGroupObject[] groups;

    /**
     * Recomputed on each setDocuments call and compared with the selected count by CatActivity.
     */
    private int totalChildCount = 0;

    public CatResultsAdapter(CatActivity activity) {
        super(true);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return getDocument(groupPosition, childPosition);
    }

    public final AbstractDocument getDocument(int groupPosition,
                                              int childPosition) {
        return groups[groupPosition].getChild(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition,
                                   boolean isLastChild, View convertView, ViewGroup parent) {
        ResultViewHolder holder;

        // A recycled view is reused only when it is a RelativeLayout, which is taken here as a row
        // inflated below. Anything else, including null, gets a fresh row and holder.
        if (convertView instanceof RelativeLayout) {
            holder = (ResultViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.cat_results_listitem, null);

            holder = new ResultViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.nameTextView);
            holder.preview = (ImageView) convertView
                    .findViewById(R.id.previewImageView);
            holder.checked = (ImageView) convertView
                    .findViewById(R.id.checkedImageView);
            holder.pdfIcon = (ImageView) convertView
                    .findViewById(R.id.imageViewRightPDF);

            convertView.setTag(holder);
        }

        AbstractDocument d = getDocument(groupPosition, childPosition);

        holder.name.setText(d.getTitle());

        holder.checked
                .setBackgroundResource(this.isChildSelected(groupPosition,
                        childPosition) ? R.drawable.filter_results_checkbox_select
                        : R.drawable.cat_results_box_empty);

        // The icon and preview are reset before binding, because a recycled row still shows the
        // previous document's state.
        holder.pdfIcon.setVisibility(View.GONE);

        holder.preview.setImageResource(R.drawable.ic_launcher);

        // Setting a listener makes the preview clickable, so a tap on it is taken by the preview
        // itself.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ViewHelper.bindDocumentThumbnail(d, holder.preview, holder.pdfIcon,
                true, false);

        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return groups[groupPosition].getChildCount();
    }

    @Override
    public final int getGroupCount() {
        // There are zero groups before setDocuments has run.
        return (groups != null ? groups.length : 0);
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded,
                                   View view, ViewGroup parent) {
        GroupViewHolder holder;

        // A new group row is inflated only when no view is given to recycle.
        if (view == null) {
            holder = new GroupViewHolder();
            view = inflater.inflate(R.layout.row_right_parent_list, null);
            holder.title = (TextView) view
                    .findViewById(R.id.textView_titleList);

            view.setTag(holder);
            holder.title.setOnClickListener(null);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        LibraryGroupObject group = groups[groupPosition];

        if (group != null && group.getTitle() != null) {
            holder.title.setText(group.getTitle());
        }

        return view;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Groups documents by category name. Only public document versions with a non-null category
     * name are kept, and documents with the same name share one group. For example, three
     * documents in "A" and two in "B" give two groups and a total of 5.
     */
    public final void setDocuments(AbstractDocument[] documents) {
        Map<String, LibraryGroupObject> map = new HashMap<String, LibraryGroupObject>();

        for (AbstractDocument d : documents) {
            if (d.isPublicDocumentVersion()) {
                PublicDocumentVersion doc = d.asPublicDocumentVersion();

                String categoryName = doc.getCategoryName();
                // A document whose category has no name, as one not yet synced, is left out.
                if (categoryName == null) continue;
                if (!map.containsKey(categoryName)) {
                    map.put(categoryName, new LibraryGroupObject(categoryName));
                }

                map.get(categoryName).addChild(doc);
            }
        }

        Collection<LibraryGroupObject> m = map.values();
        groups = m.toArray(new LibraryGroupObject[m.size()]);
        // Groups are ordered by MenuOrderComparator.compareByPosition on their titles.
        Arrays.sort(groups, new Comparator<Object>() {

            private MenuOrderComparator comparator = new MenuOrderComparator(
                    activity);

            @Override
            public final int compare(Object lhs, Object rhs) {
                LibraryGroupObject l = (LibraryGroupObject) lhs;
                LibraryGroupObject r = (LibraryGroupObject) rhs;

                return comparator.compareByPosition(l.getTitle(),
                        r.getTitle());
            }
        });

        // The count is reset first so that repeated calls do not accumulate. The per-group
        // document sort happens only here, after the group order is fixed.
        totalChildCount = 0;
        for (LibraryGroupObject g : groups) {
            g.sortDocuments();
            totalChildCount += g.getChildCount();
        }
    }

    public final LibraryGroupObject[] getGroups() {
        return groups;
    }

    public final int getTotalChildCount() {
        return totalChildCount;
    }

    /**
     * Caches the title view of a group row in the row's tag.
     */
    final class GroupViewHolder {
        TextView title;
    }

    /**
     * Caches the views of a result row so that recycled rows skip findViewById.
     */
    final class ResultViewHolder {
        public ImageView preview;
        public TextView name;
        public ImageView checked;
        public ImageView pdfIcon;
    }

}
