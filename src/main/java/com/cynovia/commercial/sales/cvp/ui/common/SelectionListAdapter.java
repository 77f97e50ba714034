package com.cynovia.commercial.sales.cvp.ui.common;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.cat.CategoryAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selection is stored as adapter positions, so it refers to whatever item currently sits at each
 * position.
 */
public abstract class SelectionListAdapter extends BaseAdapter {
	protected boolean multiSelect;
	private List<Integer> selectedIndices = new ArrayList<Integer>();

	public SelectionListAdapter(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * Toggle item selection by its position in adapter.<br/>
	 * For multiSelect = TRUE only.<br/><br/>
	 * For multiSelect = FALSE use selectOnly(position)
	 *
	 * @param position of item in adapter
	 * @return TRUE if selection changed and views need to be refreshed
	 */
	public final boolean toggleSelection(int position) {
		// toggle for multiSelect
		if (multiSelect) {
			if (isSelected(position)) {
				// Boxing makes this List.remove(Object), which removes the position value;
				// remove(int) would remove by list index instead.
				selectedIndices.remove(Integer.valueOf(position));
			} else {
				selectedIndices.add(position);
			}
			return true;
		}

		// toggle for single select
		if (!isSelected(position)) {
			// Single select keeps at most one index, so the previous one is dropped before adding.
			selectedIndices.clear();
			selectedIndices.add(position);
			return true;
		}
		// In single select, choosing the already selected item changes nothing and never deselects
		// it.
		return false;
	}

	/**
	 * Selects only one item
	 *
	 * @param position of item in adapter
	 */
    public final  void selectOnly(int position) {
		// Clearing first means the toggle always adds, so in both modes exactly this position ends
		// up selected.
		selectedIndices.clear();
		toggleSelection(position);
	}

	/**
	 * Returns selected item for non-multi-select.<br/>
	 * Check for hasSelection() before call!<br/><br/>
	 * For multiSelect = TRUE use getSelectedIndices()
	 *
	 * @return selected item or Null
	 */
	public final Object getSelectedItem() {
		// Throws for multiSelect adapters, because getSelectedIndex does.
		return getItem(getSelectedIndex());
	}

	/**
	 * Returns selected index for non-multiSelect, or -1 if nothing is selected
	 */
	private Integer getSelectedIndex() {
		if (multiSelect) {
			throw new RuntimeException("use getSelectedIndices() for multiSelect");
		}
		return selectedIndices.isEmpty() ? -1 : selectedIndices.get(0);
	}

	/**
	 * Returns selected indices for multiSelect
	 */
	public final Integer[] getSelectedIndices() {
		if (!multiSelect) {
			throw new RuntimeException("use getSelectedIndex() for none-multiSelect");
		}
		return selectedIndices.toArray(new Integer[selectedIndices.size()]);
	}

    public final int getSelectedCount() {
        // Works in both modes, unlike getSelectedIndices, which throws for single select.
        final Integer[] indices = selectedIndices.toArray(new Integer[selectedIndices.size()]);
        return indices.length;
    }

	/**
	 * Checks if the item on position is selected
	 * @param position of item in adapter
	 * @return TRUE if selected
	 */
	public final boolean isSelected(int position) {
		return selectedIndices.contains(position);
	}

	/**
	 * Checks if any item was selected
	 */
	public final boolean hasSelection() {
		return !selectedIndices.isEmpty();
	}

	/**
	 * Clears selection
	 */
    public final void clearSelection() {
		selectedIndices.clear();
	}

	// --------------------------------------------------------------------------------------------
	// Utilities for ListView
	// --------------------------------------------------------------------------------------------

	public static Tag getSelectedTag(ListView listView) {
		// A list view whose adapter is not a SelectionListAdapter fails this cast; a list view
		// without an adapter yields null.
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return null;
		}
		// Single-select adapters only; getSelectedIndex throws for multiSelect.
		int i = adapter.getSelectedIndex();
		return i == -1 ? null : (Tag) adapter.getItem(i);
	}

	public static Tag[] getSelectedTags(ListView listView) {
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return null;
		}
		List<Tag> types = new ArrayList<Tag>();
		// MultiSelect adapters only; getSelectedIndices throws otherwise.
		for (int i : adapter.getSelectedIndices()) {
			types.add((Tag) adapter.getItem(i));
		}
		return types.toArray(new Tag[types.size()]);
	}

	public static Tag getSelectedCategoryTag(ListView listView) {
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return null;
		}
		int i = adapter.getSelectedIndex();
		if (i == -1) {
			return null;
		}
		// The adapter's items must be CategoryAdapter.TagItem or this cast fails.
		CategoryAdapter.TagItem item = (CategoryAdapter.TagItem) adapter.getItem(i);
		return item.getTag();
	}

	public static Tag[] getSelectedCategoryTags(ListView listView) {
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return null;
		}
		List<Tag> types = new ArrayList<Tag>();
		for (int i : adapter.getSelectedIndices()) {
			CategoryAdapter.TagItem item = (CategoryAdapter.TagItem) adapter.getItem(i);
			types.add(item.getTag());
		}
		return types.toArray(new Tag[types.size()]);
	}

	public static void setSelectedTags(ListView listView, Tag[] tags) {
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Any previous selection is replaced; null tags leave nothing selected.
		adapter.selectedIndices.clear();
		if (tags != null) {
			List<Tag> list = Arrays.asList(tags);
			for (int i = 0; i < adapter.getCount(); i++) {
				CategoryAdapter.TagItem item = (CategoryAdapter.TagItem) adapter.getItem(i);
				// Matching uses Tag.equals, through List.contains.
				if (list.contains(item.getTag())) {
					adapter.selectedIndices.add(i);
				}
			}
		}
		// Redraws the rows so they show the new selection.
		adapter.notifyDataSetChanged();
	}

	public static Challenge[] getSelectedChallenges(ListView listView) {
		SelectionListAdapter adapter = (SelectionListAdapter) listView.getAdapter();
		if (adapter == null) {
			return null;
		}
		List<Challenge> challenges = new ArrayList<Challenge>();
		for (int i : adapter.getSelectedIndices()) {
			// The adapter's items must be CategoryAdapter.ChallengeItem.
			final CategoryAdapter.ChallengeItem item = (CategoryAdapter.ChallengeItem) adapter.getItem(i);
			challenges.add(item.getChallenge());
		}
		return challenges.toArray(new Challenge[challenges.size()]);
	}
}
