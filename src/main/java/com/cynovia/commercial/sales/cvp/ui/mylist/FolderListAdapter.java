/*
 * Builds the flat row list for the by-name folder view and turns each entry into a row. Every
 * rebuild puts the controller's personal folder first, then the panel's other folders, sorted by
 * name, filtered by the panel's search text and split under uppercase index headers. The panel
 * makes two instances, one for normal mode and one for edit mode. In normal mode a row is
 * highlighted when the activity can open its folder. In edit mode it is highlighted when the row
 * is selected in the inherited selection state.
 */
package com.cynovia.commercial.sales.cvp.ui.mylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class FolderListAdapter extends SelectionListAdapter {

    /**
     * Header row placed before the first folder of each index group. It is never enabled, so it
     * cannot be clicked or selected.
     */
    private static final class IndexHeader {
        private String label;

        public IndexHeader(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }
    }

    private MyListPanel panel;
    private Object[] items;
    private boolean editMode;

    public FolderListAdapter(MyListPanel panels, boolean editMode) {
        super(editMode);
        this.editMode = editMode;
        this.panel = panels;
    }

    /**
     * Scans the current rows for an entry equal to the folder and makes it the only selected
     * position. Header rows are skipped by the instanceof test. It then refreshes the controller
     * if the activity cannot open the folder yet, and selects and shows the folder in the detail
     * view.
     */
    public final void removeFolder(Folder folder) {
        // highlight in folderlist
        for (int i = 0; i < items.length; i++) {
            if ((items[i] instanceof Folder) && ((Folder) items[i]).equals(folder)) {
                selectOnly(i);
                break;
            }
        }

        // refresh if the activity does not have the folder yet
        if (!panel.getActivity().canOpenFolder(folder)) {
            panel.getFolderController().refresh();
        }
        // select in folder detail
        panel.getFolderController().selectFolder(folder);
        panel.getFolderController().showFolder(folder);
    }

    @Override
    public final void notifyDataSetChanged() {
        List<Object> output = new ArrayList<>();

        // personal folder first
        List<Folder> temp = new ArrayList<>();
        // Position 0 always holds the controller's personal folder. This is the entry that
        // attach() selects with toggleSelection(0).
        output.add(panel.getFolderController().getPersonalFolder());

        for (Folder f : panel.getFolders()) {
            if (!f.isPersonalFolder()) {
                temp.add(f);
            } else {
                // always copy the count just in case
                ((Folder) output.get(0)).setCachedUpdateCount(f.getCachedUpdateCount());
            }
        }

        // The personal folder is never in temp. So the activity's selection is also cleared when
        // its current folder is the personal one or is no longer listed.
        if (!temp.contains(panel.getActivity().getCurrentFolder())) {
            panel.getActivity().clearSelection();
        }

        Folder[] data = temp.toArray(new Folder[temp.size()]);

        // sort data
        Arrays.sort(data, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // Ordering is by name, ignoring case, so "apple" sorts before "Banana".
                Folder l = (Folder) lhs;
                Folder r = (Folder) rhs;

                return l.getName().compareToIgnoreCase(r.getName());
            }
        });

        // sort into indices
        String index = null;

        // Index labels are compared ignoring case, so sorted folders with labels "a", "A" and "b"
        // yield: header "A", both folders, header "B", the last folder. A header is added only
        // when a matching folder follows, so a group that the search filters out entirely gets no
        // header.
        for (Folder folder : data) {
            // add to output if folder matches the search
            if (folder != null && folder.search(panel.getSearchText(), panel.getActivity())) {
                // add index label each time we start a new index
                if (index == null || !index.equalsIgnoreCase(folder.getIndexLabel())) {
                    index = folder.getIndexLabel();
                    output.add(new IndexHeader(index.toUpperCase()));
                }
                output.add(folder);
            }
        }

        // The adapter reads only this snapshot until the next rebuild, so changes to the panel's
        // folder list appear only after this method runs.
        items = output.toArray();
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // items stays null until the first rebuild, and reporting zero rows keeps the list from
        // calling getItem before then.
        return items != null ? items.length : 0;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Only folder rows react to clicks and pressed state.
        return getItem(position) instanceof Folder;
    }

    @Override
    public final Object getItem(int position) {
        return items[position];
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        Object item = getItem(position);

        if (item instanceof IndexHeader) {
            IndexHeader data = (IndexHeader) item;
            MGTextView label = null;

            if (convertView instanceof RelativeLayout) {
                row = convertView;
                // don't do any binding here because this view does not draw
                // anything except separator So a view could be easily reused
                // from different indices label

                label = (MGTextView) row.getTag();
            } else {
                row = LayoutInflater.from(panel.getActivity()).inflate(
                        R.layout.row_mylist_index,
                        null);

                label = (MGTextView) row.findViewById(R.id.label);
                row.setTag(label);
            }

            // for pressed state
            label.setEnabled(panel.getFoldersList().isEnabled());

            label.setText(data.getLabel());
        } else if (item instanceof Folder) {
            Folder folder = (Folder) item;
            boolean canOpen = false;

            // See if the folder is any sort of selection
            if (editMode) {
                // In edit mode the highlight follows the row's selection. Otherwise it follows
                // whether the activity can open the folder.
                canOpen = isSelected(position);
            } else {
                canOpen = panel.getActivity().canOpenFolder(folder);
            }

            FolderRowHolder holder = null;

            // The two view types declared below make the list recycle a row only into the same
            // type, so the tag cast to FolderRowHolder matches a folder row's layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(panel.getActivity()).inflate(
                        R.layout.row_mylist_folder,
                        null);
                holder = new FolderRowHolder(panel, convertView, editMode);
                convertView.setTag(holder);
            } else {
                holder = (FolderRowHolder) convertView.getTag();
            }

            // let view bind own data
            holder.bind(folder, canOpen);
            row = convertView;
        }

        return row;
    }

    @Override
    public final int getItemViewType(int position) {
        // 0 marks header rows and 1 marks folder rows. Any other entry type throws, because there
        // is no layout for it.
        Object item = getItem(position);
        if (item instanceof IndexHeader) {
            return 0;
        } else if (item instanceof Folder) {
            return 1;
        } else {
            throw new RuntimeException("Unknown item: " + item);
        }
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}
