/*
 * Feeds an expandable list with the current folder's documents, grouped by category name. load
 * builds the groups on a background AsyncTask from the folder activity's current documents. It
 * keeps the documents that suit the section and, when set, the document type, then hands the
 * groups to setGroups on the UI thread, which replaces the array and refreshes the list. A group
 * shows at most three document rows plus a toggle row until it is expanded; expansion is tracked
 * by group index in expandedGroups and flipped by the toggle row's holder through toggleExpanded.
 * setFolderActivity must be called before load, because building and sorting the groups both read
 * the activity.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionExpandableListAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.util.MenuOrderComparator;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends SelectionExpandableListAdapter {
    /**
     * Set through setFolderActivity; buildGroups, the group sort and DocumentRowHolder's click
     * handlers all read it, so it must be set before any of them run.
     */
    private FolderActivity folderActivity;
    Context context;
    /**
     * Chooses which documents buildGroups keeps: MyMaterials keeps private documents, Favorites
     * keeps favorites, and any other value keeps non-private documents. It is read on the
     * background thread while load runs.
     */
    LibraryAdapter.LibrarySection section = LibraryAdapter.LibrarySection.MyMaterials;
    /**
     * When null, every document kept for the section is grouped; otherwise only documents whose
     * public version has this exact type are grouped.
     */
    DocumentType documentType = null;
    /**
     * Holds indices of expanded groups, not the groups themselves, so after setGroups an index
     * stays expanded even if a different group now sits there. Each index appears at most once
     * because toggleExpanded adds an index only when it is absent.
     */
    private List<Integer> expandedGroups = new ArrayList<Integer>();

    /**
     * Null until the first load completes; getGroupCount treats null as zero groups, while the
     * other accessors index the array directly and so need a completed load.
     */
    private CategoryGroup[] groups;

    private LayoutInflater inflater;

    public CategoryAdapter(Context context) {
        super(true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * this method must be invoked before this adapter can be used.
     *
     * @param folderActivity the activity displaying the library.
     */
    public final void setFolderActivity(FolderActivity folderActivity) {
        this.folderActivity = folderActivity;
    }

    /**
     * @return the folder activity.
     */
    public final FolderActivity getFolderActivity() {
        return folderActivity;
    }

    /**
     * toggles whether a group is expanded or not.
     *
     * @param groupPosition the index of the group.
     */
    public final void toggleExpanded(int groupPosition) {
        if (expandedGroups.contains(groupPosition)) {
            // The cast selects List.remove(Object), which removes the value; remove(int) would
            // instead remove by index, so toggling group 5 off in the list [5] would throw.
            expandedGroups.remove((Integer) groupPosition);
        } else {
            expandedGroups.add(groupPosition);
        }
    }

    /**
     * loads all relevant documents asynchronously and displays them.
     */
    public final void load() {
        // Plain execute() runs tasks one at a time on AsyncTask's serial executor, so repeated
        // loads complete in the order they were started.
        new AsyncTask<Void, Void, CategoryGroup[]>() {
            protected CategoryGroup[] doInBackground(Void... params) {
                return buildGroups();
            }

            // Runs on the UI thread, so the groups array is replaced only on the thread where the
            // list reads it.
            protected void onPostExecute(CategoryGroup[] result) {
                setGroups(result);
            }

            /**
             * build the groups for the documents of the current folder. The documents
             * are displayed correctly grouped based on category name.
             *
             * @return an array of document groups.
             */
            private CategoryGroup[] buildGroups() {
                CategoryGroup[] groups = null;
                try {
                    List<AbstractDocument> abstractDocumentList = new ArrayList<>();
                    // The folder's current documents are read off the UI thread; each one is
                    // matched against the section by the switch below.
                    for (AbstractDocument document : folderActivity.getCenterScreenInfo().getCurrentDocuments()) {
                            switch (section) {
                                // this section gives access to private materials only.
                                case MyMaterials:
                                    if (document.isPrivateDocument()) {
                                        abstractDocumentList.add((AbstractDocument) document);
                                    }
                                    break;

                                // this section gives access to favorites materials only.
                                case Favorites:
                                    if (document.isFavorite()) {
                                        abstractDocumentList.add((AbstractDocument) document);
                                    }
                                    break;

                                // this section gives access to the public library.
                                default:
                                    if (!document.isPrivateDocument()) {
                                        abstractDocumentList.add((AbstractDocument) document);
                                    }
                                    break;
                            }
                    }

                    // Maps a category name to its group: the first document of a category creates
                    // the group and later ones are appended. A null category name makes the
                    // CategoryGroup constructor throw, and the catch below then turns the whole
                    // result into zero groups.
                    Map<String, CategoryGroup> distributor = new HashMap<String, CategoryGroup>();
                    for (AbstractDocument element : abstractDocumentList) {
                        // With a type set, a document joins only if its public version's type is
                        // the same constant; a document of any other type is skipped and forms no
                        // group.
                        if (documentType != null) {
                            if (documentType == element.asPublicDocumentVersion().getType()) {
                                String title = element.getCategoryName();
                                if (!distributor.containsKey(title)) {
                                    distributor.put(title, new CategoryGroup(title));
                                }

                                distributor.get(title).addDocument(element);
                            }
                        } else {
                            String title = element.getCategoryName();
                            if (!distributor.containsKey(title)) {
                                distributor.put(title, new CategoryGroup(title));
                            }

                            distributor.get(title).addDocument(element);
                        }
                    }

                    // sort the groups by their menu order.
                    Collection<CategoryGroup> models = distributor.values();
                    // Hash-map values come out in no set order, so the sort that follows decides
                    // the order the groups are shown in.
                    groups = models.toArray(new CategoryGroup[models.size()]);
                    Arrays.sort(groups, new Comparator<CategoryGroup>() {
                        // One MenuOrderComparator is built per sort and reused for every
                        // comparison; it takes the folder activity, so setFolderActivity must
                        // precede load.
                        private MenuOrderComparator comparator = new MenuOrderComparator(getFolderActivity());
                        @Override
                        public int compare(CategoryGroup lhs, CategoryGroup rhs) {
                            return comparator.compareByPosition(lhs.getName(), rhs.getName());
                        }
                    });

                    // Inside each group, documents are ordered by title, ignoring case.
                    for (CategoryGroup group : groups) {
                        group.sortDocuments();
                    }

                } catch (Throwable t) {
                    // Any failure, such as a null category name or title, yields zero groups
                    // rather than a partial list; the stack trace is only printed.
                    t.printStackTrace();
                    groups = new CategoryGroup[0];
                }

                return groups;
            }
        }.execute();
    }

    /**
     * sets the groups that are shown in the list.
     *
     * @param categoryGroups the groups to display.
     */
    protected void setGroups(CategoryGroup[] categoryGroups) {
        // Replaces the whole array; expandedGroups is left as it was.
        groups = categoryGroups;
        this.notifyDataSetChanged();
    }

    private AbstractDocument getDocument(int groupPosition, int childPosition) {
        return groups[groupPosition].getDocument(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDocument(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups and shift on reload, which is consistent with
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // There are two row kinds, document (0) and toggle (1), so the list only recycles a view
        // into a row of the same kind.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // count is the number of rows shown, not the number of documents. Example: a collapsed
        // group of 5 documents shows 4 rows, so row 3 is the toggle and rows 0 to 2 are documents;
        // expanded, it shows 6 rows and row 5 is the toggle. Groups of 3 or fewer documents have
        // no toggle.
        int count = this.getChildrenCount(groupPosition);
        // in a group with more than 3 children,
        // the last row is the 'view more' row.
        if (count > 3 && --count == childPosition) {
            return 1;
        }

        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int itemType = this.getChildType(groupPosition, childPosition);
        if (itemType == 1) {
            // the view more row
            CategoryViewMoreHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_right_list_viewmore, null, false);
                holder = new CategoryViewMoreHolder(this, convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewMoreHolder) convertView.getTag();
            }

            // The label reads "view less" when the group is already expanded and "view more"
            // otherwise.
            boolean viewMore = expandedGroups.contains(groupPosition);
            // A recycled toggle row may have served another group, so its position is refreshed on
            // every bind for the click to toggle the right group.
            holder.position = groupPosition;
            holder.label.setText(viewMore ? R.string.view_less_upper : R.string.view_more_upper);
        } else {
            DocumentRowHolder holder;
            // A recycled document row is recognised by being a RelativeLayout, and its tag is then
            // cast to DocumentRowHolder; any other view is replaced by a freshly inflated row.
            if (convertView instanceof RelativeLayout) {
                holder = (DocumentRowHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.row_right_edit_list, null);
                holder = new DocumentRowHolder(this, convertView);
                convertView.setTag(holder);
            }

            AbstractDocument document = getDocument(groupPosition, childPosition);
            isChildSelected(groupPosition, childPosition);
            holder.bind(document);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Collapsed groups are capped at 4 rows: 2 documents give 2 rows, 7 collapsed documents
        // give 3 + 1, and 7 expanded documents give 8.
        CategoryGroup group = groups[groupPosition];
        int size;
        if (group.size() <= 3) {
            // at most 3.
            size = group.size();
        } else if (expandedGroups.contains(groupPosition)) {
            // all of them, plus the 'view less' row.
            size = group.size() + 1;
        } else {
            // the 'more' row.
            size = 3 + 1;
        }

        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return (groups != null) ? groups.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();

            convertView = inflater.inflate(R.layout.row_right_parent_list, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.textView_titleList);
            holder.titleView.setOnClickListener(null);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        CategoryGroup group = groups[groupPosition];
        if (group != null && group.getName() != null) {
            holder.titleView.setText(group.getName());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    // ------------------------------------------------------------------------
    // ----- P R I V A T E   C L A S S E S ------------------------------------
    // ------------------------------------------------------------------------

    final class GroupHolder {
        TextView titleView;
    }
    /**
     * Holds one category's documents in insertion order until sortDocuments is called; its name is
     * both the map key in buildGroups and the header title.
     */
    protected final class CategoryGroup {
        /** the name of the category. */
        private String categoryName;
        /** the documents of this category. */
        private List<AbstractDocument> documents = new ArrayList<AbstractDocument>();

        /**
         * declares a new category group.
         *
         * @param categoryName the category this group models.
         */
        public CategoryGroup(String categoryName) {
            this.categoryName = categoryName;
            // A null category name is rejected with a NullPointerException, which buildGroups
            // catches, leaving the list with no groups at all.
            if (categoryName == null) {
                throw new NullPointerException("categoryEnum = null");
            }
        }

        /**
         * sorts the documents of this group on their title.
         */
        public final void sortDocuments() {
            Collections.sort(documents, new Comparator<AbstractDocument>() {
                @Override
                public int compare(AbstractDocument lhs, AbstractDocument rhs) {
                    // Titles that differ only in case compare as equal and keep their insertion
                    // order, because Collections.sort is stable; a null title throws.
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
        }

        /**
         * @return the category for this group.
         */
        public final String getName() {
            return categoryName;
        }

        /**
         * adds a document to this group.
         *
         * @param document the document to add.
         */
        public final void addDocument(AbstractDocument document) {
            documents.add(document);
        }

        /**
         * @param position the index to retrieve.
         * @return the document at this index.
         */
        public final AbstractDocument getDocument(int position) {
            // Called with row positions from getChildView, which only asks for indices below the
            // number of document rows shown.
            return documents.get(position);
        }

        /**
         * @return the size of this group.
         */
        public final int size() {
            return documents.size();
        }
    }

}
