/*
 * Turns the wizard steps into ViewPager pages. Each page is a ListView backed by its own
 * CategoryAdapter, all created once in the constructor and kept in arrays indexed like the steps.
 * A row click asks the activity to refresh later steps, clears or toggles the selection, refills
 * the dependent step through updateChildren and notifies both adapters. getCount exposes pages
 * only up to the first step still lacking a selection, so the pager grows as the user picks.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter {

    private ListView[] listViews;
    private CategoryAdapter[] adapters;
    private StepWizardCAT[] stepWizards;


    public CategoryPagerAdapter(StepWizardCAT[] stepWizards, final CatActivity activity) {
        this.stepWizards = stepWizards;
        List<ListView> listViews = new ArrayList<>();
        List<CategoryAdapter> adapters = new ArrayList<>();

        for (StepWizardCAT stepWizard : stepWizards) {
            // Adapters start with no selected tags; dependent steps are filled later by
            // updateChildren.
            CategoryAdapter adapter = new CategoryAdapter(stepWizard, activity);

            adapters.add(adapter);

            ListView listView = (ListView) activity.getLayoutInflater().inflate(R.layout.firsttime_listview, null);
            listView.setTag("cat" + adapter.getCategoryId() + "ListView");
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
                    activity.refreshLaterSteps(adapter.getCategoryId());
                    // In single-select mode the previous choice is dropped first, so the toggle
                    // starts from an empty selection.
                    if (!adapter.getSelectedIndex2()) adapter.clearSelection();
                    // Children are refilled and the page count recomputed only when
                    // toggleSelection returns true.
                    if (adapter.toggleSelection(position)) {
                        updateChildren(adapter.getSortId());
                        adapter.notifyDataSetChanged();
                        notifyDataSetChanged();
                    }
                }
            });

            listViews.add(listView);
        }
        this.adapters = adapters.toArray(new CategoryAdapter[adapters.size()]);
        this.listViews = listViews.toArray(new ListView[listViews.size()]);
    }

    /**
     * The argument is used as an index into stepWizards and adapters. The click handler passes the
     * clicked step's sort id, so the step at that index is the one refilled; when it equals the
     * number of steps nothing happens.
     */
    public void updateChildren(int categoryId) {
        if (categoryId != adapters.length) {
            // A step with a parent takes its tags from the parent's list, found by category id: as
            // an array when the parent allows several picks, and as a single tag otherwise.
            if (stepWizards[categoryId].getParentCategoryId() != -1) {
                int parentIndex = findIndexByCategoryId(stepWizards[categoryId].getParentCategoryId());
                if (stepWizards[parentIndex].isMultiselect()) {
                    Tag[] tags = SelectionListAdapter.getSelectedCategoryTags(listViews[parentIndex]);
                    adapters[categoryId].updateTags(tags);
                } else {
                    Tag tag = SelectionListAdapter.getSelectedCategoryTag(listViews[parentIndex]);
                    adapters[categoryId].updateTags(tag);
                }
            } else if (stepWizards[categoryId].isChallenge()) {
                int parentIndex = categoryId - 1;
                if (stepWizards[parentIndex].isMultiselect()) {
                    Tag[] tags = SelectionListAdapter.getSelectedCategoryTags(listViews[parentIndex]);
                    adapters[categoryId].updateTags(tags);
                } else {
                    Tag tag = SelectionListAdapter.getSelectedCategoryTag(listViews[parentIndex]);
                    adapters[categoryId].updateTags(tag);
                }
            }
        }
    }

    /**
     * Linear search over the adapters; returns -1 when no step has that category id.
     */
    public int findIndexByCategoryId(int id) {
        for (int i = 0; i < adapters.length; i++)
            if (adapters[i].getCategoryId() == id) return i;
        return -1;
    }

    @Override
    public int getCount() {
        // Counts the leading steps that have rows and a selection, then adds the first unfinished
        // step as the current page. With four steps where only the first two are selected, i stops
        // at 2 and 3 pages are shown; when all four are selected it returns 4.
        int i = 0;
        while (i < adapters.length && adapters[i].getCount() > 0 && adapters[i].hasSelection()) i++;
        return (i != adapters.length) ? i + 1 : i;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Pages are the prebuilt list views, and the view itself is the key object that
        // isViewFromObject compares by identity.
        ListView view = listViews[position];
        ((ViewPager)container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public ListView[] getListViews() {
        return listViews;
    }

    public CategoryAdapter[] getAdapters() {
        return adapters;
    }

    /**
     * Returns the first challenge step's list, or null when no step is a challenge.
     */
    public ListView getChallengeListView() {
        for (int i = 0; i < stepWizards.length; i++) {
            if (stepWizards[i].isChallenge()) return listViews[i];
        }
        return null;
    }

}
