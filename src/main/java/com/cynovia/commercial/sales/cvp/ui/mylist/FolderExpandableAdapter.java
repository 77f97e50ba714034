/*
 * Builds an expandable list of folders grouped by type, rebuilding the grouping from the panel
 * every time notifyDataSetChanged runs. Each rebuild puts the panel's folders into buckets by
 * type. It then replaces the bucket of the controller's personal folder's type with a list holding
 * only that folder. Groups are ordered with FolderType.PersonalFolder first and the rest by label,
 * and each group is sorted by name. Group and child positions index folderTypes and the matching
 * list; getChild, getChildView and selectFolder all rely on this. Group 0 gets a zero-height
 * header, so its folders show without a title.
 */
package com.cynovia.commercial.sales.cvp.ui.mylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionExpandableListAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter listing the folders of a MyListPanel, grouped by folder type.
 */
public final class FolderExpandableAdapter extends SelectionExpandableListAdapter {

	private MyListPanel panel;
	/**
	 * Maps each type to its folders; it is cleared and refilled on every rebuild.
	 */
	private Map<FolderType, List<Folder>> foldersByType = new HashMap<FolderType, List<Folder>>();
	/**
	 * Display order of the groups, where index i is group i; it stays null until the first
	 * rebuild, so getGroupCount returns 0 until then.
	 */
	private FolderType[] folderTypes;
	private LayoutInflater inflater;
	private boolean editMode;

	public FolderExpandableAdapter(MyListPanel panel, boolean editMode) {
		super(editMode);
		this.editMode = editMode;
		this.panel = panel;
		this.inflater = LayoutInflater.from(panel.getActivity());
		// Runs the full rebuild at once, so the groups exist before the list first asks for
		// counts.
		notifyDataSetChanged();
	}

	@Override
	public final void notifyDataSetChanged() {
		// Clearing first keeps folders that the panel no longer returns from lingering in old
		// buckets.
		foldersByType.clear();
		List<Folder> list = panel.getFolders();
		for (Folder folder : list) {
			FolderType type = folder.getType();
			if (!foldersByType.containsKey(type))
				foldersByType.put(type, new ArrayList<Folder>());
			foldersByType.get(type).add(folder);
		}
		// If the activity's current folder is not among the panel's folders, the activity's
		// selection is cleared.
		if (!list.contains(panel.getActivity().getCurrentFolder()))
			panel.getActivity().clearSelection();
		Folder folder = panel.getFolderController().getPersonalFolder();
		FolderType type = folder.getType();
		ArrayList<Folder> tmpList = new ArrayList<Folder>();
		tmpList.add(folder);
		// put overwrites any list collected for this type, so this group holds exactly one folder.
		foldersByType.put(type, tmpList);
		Set<FolderType> set = foldersByType.keySet();
		folderTypes = set.toArray(new FolderType[set.size()]);
		// Personal folders first, the other types by label
		Arrays.sort(folderTypes, new Comparator<FolderType>() {

			@Override
			public final int compare(FolderType f1, FolderType f2) {
				// Example: types labelled "b", PersonalFolder and "A" end up as PersonalFolder,
				// "A", "b"; label order ignores case.
				return (f1 == FolderType.PersonalFolder) ? -1 : (f2 == FolderType.PersonalFolder) ? 1 : f1.getLabel().compareToIgnoreCase(f2.getLabel());
			}
		});
		// Each group is ordered by name, ignoring case; the one-element personal list is left as
		// it is.
		sortFolderLists();
		// Listeners are notified only after both arrays are rebuilt, so views are requested
		// against the new grouping.
		super.notifyDataSetChanged();
	}

	private void sortFolderLists() {
		for (List<Folder> list : foldersByType.values()) {
			Collections.sort(list, new Comparator<Folder>() {

				@Override
				public final int compare(Folder f1, Folder f2) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
		}
	}

	/**
	 * Scans groups and children in display order and selects the first folder that is equal to the
	 * argument; a folder not found changes nothing, and null clears the selection through (-1,
	 * -1).
	 */
	public final void selectFolder(Folder folder) {
		if (folder != null) {
			for (int gp = 0; gp < getGroupCount(); gp++) {
				for (int cp = 0; cp < getChildrenCount(gp); cp++) {
					if (getFolder(gp, cp).equals(folder)) {
						selectChild(gp, cp);
						return;
					}
				}
			}
		} else
			selectChild(-1, -1);
	}

	private Folder getFolder(final int groupPosition, final int childPosition) {
		// Throws if a position is out of range for the current grouping.
		return foldersByType.get(folderTypes[groupPosition]).get(childPosition);
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		return getFolder(groupPosition, childPosition);
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds is false, so an id may point to another folder
		// after a rebuild.
		return childPosition;
	}

	@Override
	public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View baseChildView, ViewGroup parent) {
		Folder folder = getFolder(groupPosition, childPosition);
		// In edit mode the highlight follows the base class's selection state; otherwise it
		// follows the activity's current folder.
		boolean selected = editMode ? isChildSelected(groupPosition, childPosition) : folder.equals(panel.getActivity().getCurrentFolder());
		FolderRowHolder holder;
		// A holder is created once per inflated row and kept in its tag, so recycled rows only
		// rebind.
		if (baseChildView == null) {
			baseChildView = inflater.inflate(R.layout.row_mylist_folder, null);
			holder = new FolderRowHolder(panel, baseChildView, editMode);
			baseChildView.setTag(holder);
		} else
			holder = (FolderRowHolder) baseChildView.getTag();
		holder.bind(getFolder(groupPosition, childPosition), selected);
		return baseChildView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return foldersByType.get(folderTypes[groupPosition]).size();
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return folderTypes[groupPosition];
	}

	@Override
	public final int getGroupCount() {
		return folderTypes == null ? 0 : folderTypes.length;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean arg1, View baseGroupView, ViewGroup arg3) {
		// Group 0 has its own view type (two types in all), so its zero-height view is never
		// recycled as a labelled header.
		if (getGroupType(groupPosition) == 0) {
			// The first group has no visible header
			if (baseGroupView == null) {
				baseGroupView = new View(inflater.getContext()) {

					@SuppressWarnings("synthetic-access")
					@Override
					protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						// Keeps the measured width but forces the height to 0.
						setMeasuredDimension(getMeasuredWidth(), 0);
					}
				};
			}
		} else {
			GroupHolder holder;
			if (baseGroupView == null) {
				holder = new GroupHolder();
				baseGroupView = inflater.inflate(R.layout.row_mylist_group, null);
				holder.label = (MGTextView) baseGroupView.findViewById(R.id.label);
				baseGroupView.setTag(holder);
			} else
				holder = (GroupHolder) baseGroupView.getTag();
			FolderType type = folderTypes[groupPosition];
			// A null type skips setText, so a recycled header keeps its earlier label.
			if (type != null)
				holder.label.setText(type.getLabel());
			// The header's enabled state mirrors the panel's folder type list.
			holder.label.setEnabled(panel.getFoldersTypeList().isEnabled());
		}

		return baseGroupView;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	@Override
	public final int getGroupType(int groupPosition) {
		return groupPosition == 0 ? 0 : 1;
	}

	@Override
	public final int getGroupTypeCount() {
		return 2;
	}

	final class GroupHolder {
		MGTextView label;
	}
}
