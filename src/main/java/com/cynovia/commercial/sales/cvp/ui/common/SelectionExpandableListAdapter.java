package com.cynovia.commercial.sales.cvp.ui.common;

import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SelectionExpandableListAdapter extends BaseExpandableListAdapter {
    protected boolean multiSelect;
    /**
     * Maps a group position to the child positions selected in it. A group keeps its empty list
     * after its last child is deselected.
     */
    private Map<Integer, List<Integer>> selectionMap = new HashMap<Integer, List<Integer>>();

    public SelectionExpandableListAdapter(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Toggle item selection by its child positions.<br/>
     * For multiSelect = TRUE only.<br/><br/>
     * For multiSelect = FALSE use selectChild(groupPosition, childPosition)
     *
     * @param groupPosition of item in adapter
     * @param childPosition of item in adapter
     * @return TRUE if selection changed
     */
    public final boolean toggleChildSelection(int groupPosition, int childPosition) {
        // toggle for multiSelect
        if (multiSelect) {
            // Creates the group's list on first use, so the get calls below never return null.
            if (!selectionMap.containsKey(groupPosition)) {
                selectionMap.put(groupPosition, new ArrayList<Integer>());
            }
            if (isChildSelected(groupPosition, childPosition)) {
                // Boxed so remove(Object) removes the child position value, not the element at
                // that index.
                selectionMap.get(groupPosition).remove(Integer.valueOf(childPosition));
            } else {
                selectionMap.get(groupPosition).add(childPosition);
            }
            return true;
        }

        // toggle for single select
        if (!isChildSelected(groupPosition, childPosition)) {
            // Single select allows one child across all groups, so every other group is dropped.
            selectionMap.clear();
            selectionMap.put(groupPosition, new ArrayList<Integer>());
            selectionMap.get(groupPosition).add(childPosition);
            return true;
        }
        return false;
    }

    /**
     * Returns the selected child positions, keyed by group position
     */
    public final Map<Integer, List<Integer>> getSelectionMap() {
        // Returns the live map, so changes made through it change the selection.
        return selectionMap;
    }

    /**
     * Selects the child item (toggles it for multiSelect)
     *
     * @param groupPosition of item in adapter
     * @param childPosition of item in adapter
     */
    public final void selectChild(int groupPosition, int childPosition) {
        // Same rules as toggleChildSelection: multiSelect deselects an already selected child,
        // while single select leaves it selected.
        toggleChildSelection(groupPosition, childPosition);
    }

    public final int getSelectedCount() {
        int count = 0;
        for (int key: selectionMap.keySet()) {
           // Groups left with empty lists add nothing to the count.
           count += selectionMap.get(key).size();
        }
        return count;
    }

    /**
     * Checks if the item on position is selected
     *
     * @param groupPosition of item in adapter
     * @param childPosition of item in adapter
     * @return TRUE if selected
     */
    public final boolean isChildSelected(int groupPosition, int childPosition) {
        return selectionMap.containsKey(groupPosition) && selectionMap.get(groupPosition).contains(childPosition);
    }

    /**
     * Clears selection
     */
    public final void clearSelection() {
        selectionMap.clear();
    }
}
