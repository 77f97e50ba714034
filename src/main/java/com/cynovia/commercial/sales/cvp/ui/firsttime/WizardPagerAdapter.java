/*
 * Serves the wizard steps as ViewPager pages: for each step, in array order, it builds a
 * TagAdapter and a ListView once and reuses them. A row click updates that step's selection, keeps
 * a default tag for the OU step, refilters a dependent step by its parent's choice, and notifies
 * the pager so that getCount can reveal the next step. The adapters, list views and wizards arrays
 * share one index per step.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

public class WizardPagerAdapter extends PagerAdapter {

    private TagAdapter[] adapters;
    private ListView[] listViews;
    private StepWizard[] wizards;
    /**
     * Default tag of the OU step; null while nothing is selected there.
     */
    private Tag selectedTag;

    public WizardPagerAdapter(StepWizard[] wizards, final FirstTimeActivity activity) {
        this.wizards = wizards;

        final List<ListView> viewsList = new ArrayList<ListView>();
        final List<TagAdapter> adapsList = new ArrayList<TagAdapter>();

        for (int i = 0; i < wizards.length; ++i) {
            final TagAdapter tagAdapter = new TagAdapter(wizards[i], activity);
            adapsList.add(tagAdapter);
            final ListView lv = (ListView) activity.getLayoutInflater().inflate(R.layout.firsttime_listview, null);
            lv.setAdapter(tagAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TagAdapter adapter = (TagAdapter)parent.getAdapter();
                    // Dependent selections are cleared before this click changes anything.
                    activity.clearDependentSelections(adapter.getCategoryId());
                    if(!adapter.isMultiSelect()) {
                        // For a single-select step the old choice is dropped first, so the click
                        // leaves only the clicked row selected.
                        adapter.clearSelection();
                    }
                    if (adapter.toggleSelection(position)) {
                        // Keep the default OU tag on a tag that is still selected
                        if(adapter.getCategory().getName(LocaleManager.getDefaultLocale()).equalsIgnoreCase("OU")) {
                            // Trace: select A, the count is 1, so A becomes the default; add B,
                            // and A stays the default; deselect A, which was the default, so the
                            // first selected tag, B, takes over; deselect B, the count is 0, and
                            // there is no default.
                            if (adapter.getSelectedCount() == 0) {
                                selectedTag = null;
                            } else {
                                if (!adapter.isSelected(position) && selectedTag == adapter.getTag(position)) {
                                    selectedTag = adapter.getTag(adapter.getSelectedIndices()[0]);
                                }
                                if (adapter.getSelectedCount() == 1) {
                                    selectedTag = adapter.getTag(adapter.getSelectedIndices()[0]);
                                }
                            }
                        }
                        // The clicked step's sortId is used as the index of the step to refilter.
                        updateChildSelection(adapter.getSortId());
                        adapter.notifyDataSetChanged();
                        WizardPagerAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            viewsList.add(lv);
        }
        this.adapters = adapsList.toArray(new TagAdapter[adapsList.size()]);
        this.listViews = viewsList.toArray(new ListView[viewsList.size()]);
    }

    // Refilters the tags of the step at this index by the selection of its parent step.
    public final void updateChildSelection(int selectedPosition) {
        // A value equal to the step count has no step to refilter.
        if(selectedPosition==adapters.length){
            return;
        }
        // Steps without a parent keep their tag list.
        if (wizards[selectedPosition].getParentCategoryId() != -1) {
            int parentIndex = indexOfCategory(wizards[selectedPosition].getParentCategoryId());
            if (wizards[parentIndex].isMultiselect()) {
                // A multi-select parent passes all its selected tags; a single-select parent
                // passes its one.
                Tag[] selectedTags = SelectionListAdapter.getSelectedTags(listViews[parentIndex]);
                adapters[selectedPosition].setSelectedTags(selectedTags);
            } else {
                Tag selectedTag = SelectionListAdapter.getSelectedTag(listViews[parentIndex]);
                adapters[selectedPosition].setSelectedTags(selectedTag);
            }
        }
    }

    /**
     * Returns the first step with that category id, or -1.
     */
    public final int indexOfCategory(int categoryId) {
        for (int index = 0; index < adapters.length; index++) {
            if (adapters[index].getCategoryId() == categoryId) {
                return index;
            }
        }
        return -1;
    }

    // Pages are shown up to and including the first step without a selection.
    @Override
    public final int getCount() {
        // A step with no rows also stops the count. For example, three steps with the first two
        // selected give 3 pages, three steps all selected also give 3, and an empty first step
        // gives 1.
        int index = 0;
        for (; index < adapters.length; index++) {
            if (adapters[index].getCount() <= 0 || !adapters[index].hasSelection()) {
                break;
            }
        }
        return index != adapters.length ? index + 1 : index;
    }


    @Override
    public final Object instantiateItem(View container, int position) {
        // The page is the prebuilt ListView, so isViewFromObject compares the view with the object
        // itself.
        ListView lv = listViews[position];
        ((ViewPager) container).addView(lv);
        return lv;
    }

    @Override
    public final void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View container, Object object) {
        return container == object;
    }

    public final ListView[] getListViews() {
        return listViews;
    }

    public final TagAdapter[] getAdapters() {
        return adapters;
    }

    public final Tag getSelectedTag(){
        return selectedTag;
    }

}
