/*
 * Backs an expandable filter list in which each group is a Category and each child is a Tag taken
 * from that category's entry in tagsByCategory. setTags and setCategories supply the two inputs,
 * and once both are non-empty the tags are relinked to the adapter's own Category instances and
 * notifyDataSetChanged starts a RefreshTagsTask instead of notifying directly. Row rendering,
 * isTagVisible and removeOrphanedSelections all read the same selection list kept by
 * SelectableTagAdapter.
 */
package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LibraryFilterAdapter extends SelectableTagAdapter {

    List<Tag> tags = new ArrayList<>();
    /**
     * Keys are Category objects, so lookups rely on Category equality; getChildrenCount and
     * getTagAt expect an entry for every category at a valid group position.
     */
    Map<Category, List<Tag>> tagsByCategory = new HashMap<>();
    List<Category> categories = new ArrayList<>();
    private LayoutInflater inflater;
    private ExpandableListView listView;
    /**
     * Stays -1 until setDefaultTagId is called, and is read only when child rows are drawn, to
     * decide whether to append the default label.
     */
    private int defaultTagId = -1;

    public LibraryFilterAdapter(LibraryFilterPanel panel, ExpandableListView v) {
        inflater = LayoutInflater.from(panel.getContext());
        listView = v;
    }

    /**
     * Relinking and refresh run here only when categories already exist, and setCategories does
     * the same when tags exist, so either call order ends in one refresh once both lists are
     * non-empty.
     */
    public final void setTags(List<Tag> tags) {
        this.tags = tags;
        if (this.categories.size() > 0) {
            relinkTagCategories();
            this.notifyDataSetChanged();
        }
    }

    /**
     * The empty per-category lists below are put in after notifyDataSetChanged has been called,
     * replacing any earlier list stored under an equal Category key.
     */
    public final void setCategories(List<Category> categories) {
        this.categories = categories;
        if (this.tags.size() > 0) {
            relinkTagCategories();
            this.notifyDataSetChanged();
        }

        for (Category c : categories)
            tagsByCategory.put(c, new ArrayList<Tag>());
    }

    /**
     * Points each tag's category at the instance with the same id in the current category list, so
     * tags and the adapter share the same Category objects. Example: a tag holding a separate copy
     * of category 7 ends up holding categories' own category 7. Tags without a category, or whose
     * category id is absent from the list, keep their reference.
     */
    private void relinkTagCategories() {
        SparseArray<Category> map = new SparseArray<>();
        for (Category c : categories)
            map.put(c.getId(), c);

        for (Tag t : this.tags) {
            if (t.hasCategory() && map.indexOfKey(t.getCategory().getId()) >= 0) {
                t.setCategory(map.get(t.getCategory().getId()));
            }
        }
    }

    public final void setDefaultTagId(int tagId) {
        this.defaultTagId = tagId;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Only null lists are skipped; empty lists still start a refresh task.
        if (categories != null && tags != null) {
            new RefreshTagsTask(this).execute();
        }
    }

    // Runs the base adapter's notification, bypassing the background refresh
    final void superNotifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A tag is visible when its category is top-level or it has no parent tag; otherwise it is
     * visible only when its parent tag is visible (checked recursively up the chain) and selected.
     * Example: a child of tag B is hidden whenever B is not selected, even if B itself is shown.
     */
    final boolean isTagVisible(Tag tag) {

        Category category = tag.getCategory();

        if (category != null && !category.hasParentCategory())
            return true;

        if (!tag.hasParentTag()) {
            return true;
        }

        boolean visible = false;
        Tag parentTag = tag.getParentTag();

        // A tag that reports a parent but returns none is treated as broken data and stops with an
        // exception naming the tag.
        if (parentTag == null) {
            throw new RuntimeException("parentTag = null, tag=" + tag);
        }

        if (isTagVisible(parentTag)) {
            if (isTagSelected(parentTag)) {
                visible = true;
            } else if (parentTag.getCategory() != null
                    && !hasSelectedTagInCategory(parentTag.getCategory())) {
                visible = false;
            }
        }

        return visible;
    }

    /**
     * Stops at the first selected tag of the category; a category with no tags yields false.
     */
    private boolean hasSelectedTagInCategory(Category category) {
        boolean result = false;

        for (Tag tag : category.getCategoryTags()) {
            result = isTagSelected(tag);
            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * Returns null rather than throwing when childPosition runs past the category's list; an
     * out-of-range groupPosition still throws from List.get.
     */
    public final Tag getTagAt(int groupPosition, int childPosition) {
        Category category = getCategoryAt(groupPosition);
        List<Tag> l = tagsByCategory.get(category);
        return (childPosition < l.size()) ? l.get(childPosition) : null;
    }

    private Category getCategoryAt(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return categories.size();
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        Category category = getCategoryAt(groupPosition);
        return tagsByCategory.get(category).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return getCategoryAt(groupPosition);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return getTagAt(groupPosition, childPosition);
    }

    /**
     * Every group and child reports id 0, matching hasStableIds returning false.
     */
    @Override
    public final long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    /**
     * Recycles rows through a GroupViewHolder kept in the view's tag. Expansion state is read from
     * the list view rather than the isExpanded argument, and sets both the title color and the
     * arrow icon.
     */
    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder holder;

        if (view == null) {
            holder = new GroupViewHolder();
            view = inflater.inflate(R.layout.row_parent_expandablelist, null);
            holder.title = (MGTextView) view.findViewById(R.id.title_parent_expandablelist);
            holder.icon = (ImageView) view.findViewById(R.id.icon_parent_expandablelist);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        Category category = getCategoryAt(groupPosition);

        if (category != null) {
            holder.title.setText(category.getName());
            holder.title.setTextColorRes(listView.isGroupExpanded(groupPosition) ? R.color.yellow_grey_fbce07 : R.color.white_ffffff);
        }

        holder.icon.setImageResource((listView.isGroupExpanded(groupPosition)) ?
                R.drawable.filter_results_arrow_down : R.drawable.filter_results_arrow_right);

        return view;
    }

    /**
     * Selected tags get the highlight color and a checked box. A null tag leaves the recycled
     * row's earlier content as it was.
     */
    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder holder;

        if (view == null) {
            holder = new ChildViewHolder();
            view = inflater.inflate(R.layout.row_child_expandablelist, null);
            holder.title = (MGTextView) view.findViewById(R.id.title_child_expandablelist);
            holder.icon = (ImageView) view.findViewById(R.id.icon_child_expandablelist);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }

        Tag tag = getTagAt(groupPosition, childPosition);

        if (tag != null) {
            if (isTagSelected(tag))
                holder.title.setTextColorRes(R.color.yellow_grey_fbce07);
            else
                holder.title.setTextColorRes(R.color.white_grey_adadad);

            // The default label is added only in the second group, and only when the tag is
            // selected and its id equals defaultTagId.
            if (groupPosition == 1 && isTagSelected(tag) && defaultTagId == tag.getId()) {
                holder.title.setText(tag.getName() + " " + view.getContext().getString(R.string.default_label));
            } else
                holder.title.setText(tag.getName());
            holder.icon.setImageResource((isTagSelected(tag)) ?
                    R.drawable.filter_results_checkbox_select : R.drawable.filter_results_checkbox_grey);
        }

        return view;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Deselects every tag whose parent tag is not selected, repeating until a pass removes
     * nothing, so removals cascade down the hierarchy. Each pass iterates a snapshot array, so
     * removing from selectedTags inside the loop is allowed. Example: with A deselected and B
     * (child of A) and C (child of B) still selected, a snapshot ordered C, B drops B in the first
     * pass and C in the second; ordered B, C both go in one pass.
     */
    public final void removeOrphanedSelections() {
        boolean removed = false;
        do {
            removed = false;
            for (Tag tag : getSelectedTags())
                if (tag != null && tag.hasParentTag() && !selectedTags.contains(tag.getParentTag())) {
                    selectedTags.remove(tag);
                    removed = true;
                }
        } while (removed);
    }

    /**
     * Caches the title and arrow icon so findViewById runs only when a row is inflated.
     */
    private static final class GroupViewHolder {

        MGTextView title;
        ImageView icon;
    }

    /**
     * The same cache for child rows, whose icon shows the checkbox state.
     */
    private static final class ChildViewHolder {

        MGTextView title;
        ImageView icon;
    }
}
