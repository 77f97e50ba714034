/*
 * Keeps the selected tags for an expandable list adapter as a list, where toggleTag adds a tag
 * when absent and removes it when present, with membership decided by Tag equality.
 */
package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import android.widget.BaseExpandableListAdapter;

import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SelectableTagAdapter extends BaseExpandableListAdapter {

	protected List<Tag> selectedTags = new ArrayList<>();
	
	/**
	 * Returns true whichever way the toggle went.
	 */
	public final boolean toggleTag(Tag tag) {
		
		if (selectedTags.contains(tag))
			selectedTags.remove(tag);
		else
			selectedTags.add(tag);

		return true;
	}
	
	public final boolean isTagSelected(Tag tag) {
		return selectedTags.contains(tag);
	}
	
	/**
	 * Returns a snapshot, so callers may change the selection while iterating it.
	 */
	public final Tag[] getSelectedTags() {
		return selectedTags.toArray(new Tag[selectedTags.size()]);
	}
	
	/**
	 * Null or no arguments just clear the selection.
	 */
	public final void setSelectedTags(Tag... selected) {
		selectedTags.clear();
		if (selected !=null && selected.length > 0)
			selectedTags.addAll(Arrays.asList(selected));
	}
}
