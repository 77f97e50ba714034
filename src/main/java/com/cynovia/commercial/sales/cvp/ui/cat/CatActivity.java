/*
 * Runs a step-by-step document filter. Each step from CatData is one page of a ViewPager, with a
 * row of step buttons above it and Next/Previous buttons below. Selections on one step narrow the
 * choices of later steps through CatData.propagateParentTags and refreshLaterSteps. Next on the
 * last step saves the tags to the folder and queries matching documents off the UI thread. The
 * results are shown grouped in an expandable list, and the ids of the chosen documents are
 * returned to the caller as the activity result. refreshContent relies on catData and
 * pagerAdapter, which are created in setUpContent.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.models.LibraryGroupObject;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CatActivity extends AbstractActivity {

    /**
     * Launches the wizard for a result with request code 3924. A null folder is passed as id -1,
     * which CatData.restoreFolderTags treats as "no folder to prefill". The result carries the
     * chosen ids under "SelectedDocumentIds".
     */
    public static void start(Activity activity, Folder folder) {

        Intent myIntent = new Intent(activity, CatActivity.class);

        myIntent.putExtra("FolderId", folder == null ? -1 : folder.getId());

        activity.startActivityForResult(myIntent, 3924);
    }

    /**
     * One button per step, added in step order, so list index i matches pager page i in
     * highlightStepButton.
     */
    private List<MGButton> stepButtons;
    /**
     * Owns the steps, user settings, target folder and query results shared by every handler here.
     */
    CatData catData;
    MGTextView categoryNameText;
    MGTextView chooseText;
    private MGTextView numberText;
    MGButton nextButton;
    MGButton previousButton;
    MGButton selectAllButton;
    MGButton addToFolderButton;
    /**
     * One display title per step, indexed like the pager pages.
     */
    String[] stepTitles;
    CategoryPagerAdapter pagerAdapter;
    ViewPager viewPager;
    CirclePageIndicator pageIndicator;
    CatResultsAdapter resultsAdapter;
    ExpandableListView resultsList;
    ImageView progressCircle;
    Animation progressAnimation;

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.cat_activity);

        catData = new CatData();
        // Settings are loaded first because the header is built from them.
        catData.loadUserSettings();
        super.setUpHeader(catData.getUserSettings(), 0, false, false,
                R.color.yellow_grey_fbce07);

        // Steps must be loaded before the pager. An offscreen limit equal to the step count keeps
        // every page alive, so the list views of all steps stay available when selections are read
        // across steps.
        catData.loadSteps();
        final StepWizardCAT[] cats = catData.getSteps();

        viewPager = (ViewPager) findViewById(R.id.viewPager2);
        viewPager.setOffscreenPageLimit(cats.length);
        // The pager adapter is overridden so that each data change also refreshes the surrounding
        // controls. It reads nextButton, previousButton, categoryNameText and stepTitles, so it
        // must not run before those are assigned further down.
        this.pagerAdapter = new CategoryPagerAdapter(cats, this) {

            @Override
            public void notifyDataSetChanged() {

                pageIndicator.setViewPager(viewPager);

                // Next looks enabled when the current step has a selection and it is either not
                // the last page or the last step is complete. With 3 pages and a selection on page
                // 1, 2 < 3 enables it. On page 2, 3 < 3 fails, so it depends on
                // isCurrentStepComplete.
                nextButton.setEnabledStyle(pagerAdapter.getAdapters()[viewPager
                        .getCurrentItem()].hasSelection()
                        && (viewPager.getCurrentItem() + 1 < viewPager
                        .getAdapter().getCount() || isCurrentStepComplete()));

                // The last page relabels Next as RESULTS, because a click there loads documents
                // instead of paging.
                nextButton
                        .setText(viewPager.getCurrentItem() == cats.length - 1 ? getString(
                                R.string.results_upper)
                                : getString(R.string.next_upper));

                previousButton.setEnabled(viewPager.getCurrentItem() > 0);

                categoryNameText.setText(stepTitles[viewPager
                        .getCurrentItem()]);

                // Multi-select steps ask for one or more choices, while the others ask for a
                // single one.
                chooseText
                        .setText(cats[viewPager.getCurrentItem()]
                                .isMultiselect() ? getString(
                                R.string.choose_one_or_more_upper)
                                : getString(
                                R.string.choose_your_upper));

                // The base notification runs only after the controls above are updated.
                super.notifyDataSetChanged();
            }
        };

        viewPager.setAdapter(this.pagerAdapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);

        nextButton = (MGButton) findViewById(R.id.catNextButton);
        nextButton.setEnabledStyle(false);

        previousButton = (MGButton) findViewById(R.id.catPreviousButton);
        previousButton.setVisibility(View.GONE);

        // The listener is set on the indicator, which receives the pager's page events after
        // setViewPager.
        pageIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public final void onPageScrollStateChanged(int position) {

                    }

                    @Override
                    public final void onPageScrolled(int position,
                                                     float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public final void onPageSelected(int position) {
                        // Parent tags are pushed into the newly shown step before anything else,
                        // so its list shows only children of the earlier selection. The label
                        // reset to NEXT is then corrected by notifyDataSetChanged, which sets
                        // RESULTS on the last page.
                        catData.propagateParentTags(pagerAdapter, position);

                        highlightStepButton(position);

                        previousButton.setVisibility(position == 0 ? View.GONE
                                : View.VISIBLE);

                        nextButton.setText(getString(R.string.next_upper));

                        pagerAdapter.notifyDataSetChanged();
                    }
                });

        addToFolderButton = (MGButton) findViewById(R.id.libAddToFolder);
        // Add and Select All stay disabled until LoadSelectionTask has delivered results.
        addToFolderButton.setEnabled(false);

        final LinearLayout stepButtonsLayout = (LinearLayout) findViewById(R.id.linearStepButtons);
        stepButtons = new ArrayList<MGButton>();

        // sortId is 1-based and is used both for the button text ("STEP 1", "STEP 2", ...) and to
        // find the page to jump to.
        for (final StepWizardCAT cat : catData.getSteps()) {
            MGButton b = new MGButton(this, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.weight = 1;

            // The tag "catStep<sortId>Button" lets the button be found by tag.
            b.setTag("catStep" + cat.getSortId() + "Button");

            b.setLayoutParams(layoutParams);
            b.setPadding(5, 5, 5, 5);

            // Every button starts highlighted. highlightStepButton(0), called from
            // setupStepTitles, then restyles all but the first.
            b.setBackgroundResource(R.color.red_dd1d21);
            b.setTextColorRes(R.color.white_ffffff);

            b.setTextSize(17);
            b.setFontFamily("Heavy");

            b.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            b.setText((getString(R.string.step_upper) + " "
                    + cat.getSortId()).toUpperCase());

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Converts the 1-based sortId to a page index. For sortId 3 the index is 2, so
                    // the jump happens only if the adapter has at least 3 pages. Otherwise the
                    // user is asked to select an option.
                    int index = cat.getSortId() - 1;
                    if (viewPager.getAdapter().getCount() >= index + 1) {
                        viewPager.setCurrentItem(index);
                    } else {
                        ToastUtils.showLongToast(R.string.select_an_option);
                    }
                }
            });

            stepButtonsLayout.addView(b);

            stepButtons.add(b);
        }

        numberText = (MGTextView) findViewById(R.id.numberTextView);

        selectAllButton = (MGButton) findViewById(R.id.libSelectAllButton);
        selectAllButton.setEnabled(false);

        // Must run after the step buttons exist, since it highlights button 0. It also assigns
        // categoryNameText and chooseText, which the pager override uses.
        setupStepTitles(catData.getSteps());

        progressCircle = (ImageView) findViewById(R.id.progressCircle);
        progressAnimation = AnimationUtils.loadAnimation(this,
                R.anim.my_progress_indeterminate);

        resultsList = (ExpandableListView) findViewById(R.id.resultsListView);
        resultsAdapter = new CatResultsAdapter(this);
        resultsList.setAdapter(resultsAdapter);
        resultsList
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {

                        // The list is redrawn only when toggleChildSelection returns true.
                        if (resultsAdapter.toggleChildSelection(groupPosition,
                                childPosition)) {
                            resultsAdapter.notifyDataSetChanged();
                        }

                        // The label becomes DESELECT ALL once every result child is selected (for
                        // example 5 of 5) and SELECT ALL otherwise.
                        selectAllButton
                                .setText(resultsAdapter.getSelectedCount() == resultsAdapter
                                        .getTotalChildCount() ? R.string.deselect_all_upper
                                        : R.string.select_all_upper);

                        // Returning false reports the click as not handled by this listener.
                        return false;
                    }
                });

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.right);
        // The right panel is one third of the screen width, pinned to the right edge. A 1200 px
        // wide screen gives 400 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DeviceInfo.getScreenWidth() / 3,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.setLayoutParams(params);

        // The screen view is tracked only when a network connection is available.
        if (ApiRequests.isNetworkAvailable()) {
            AnalyticsTracker.trackScreen(R.string.track_cat);
        }
    }

    /**
     * Builds one title per step. Challenge steps get a fixed title, and the others get their
     * category name in upper case. Index 0 is read below, so an empty step array fails here with
     * an ArrayIndexOutOfBoundsException.
     */
    private void setupStepTitles(StepWizardCAT[] wizardCATs) {
        List<String> titleList = new ArrayList<String>();

        for (StepWizardCAT cat : wizardCATs) {
            if (cat.isChallenge()) {
                titleList.add(getString(R.string.challenge_upper));
            } else {
                titleList.add(CategoryRepo.getById(cat.getCategoryId())
                        .getName().toUpperCase());
            }
        }

        stepTitles = titleList.toArray(new String[titleList.size()]);

        categoryNameText = (MGTextView) findViewById(R.id.textViewCategoryName);
        categoryNameText.setText(stepTitles[0]);

        chooseText = (MGTextView) findViewById(R.id.chooseText);
        chooseText
                .setText(wizardCATs[0].isMultiselect() ? getString(
                        R.string.choose_one_or_more_upper)
                        : getString(R.string.choose_your_upper));

        highlightStepButton(0);
    }

    /**
     * Highlights the button at the given position and dims all others. An index outside the list
     * leaves every button dimmed.
     */
    final void highlightStepButton(int index) {
        for (int i = 0; i < stepButtons.size(); i++) {
            MGButton b = stepButtons.get(i);
            if (index == i) {
                b.setBackgroundResource(R.color.red_dd1d21);
                b.setTextColorRes(R.color.white_ffffff);
            } else {
                b.setBackgroundResource(R.color.transparent_00000000);
                b.setTextColorRes(R.color.grey_itemlist_super_dark_333333);
            }
        }
    }

    /**
     * Runs the document query in doInBackground, off the UI thread. The results are handed to the
     * list in onPostExecute, back on the UI thread, where touching views is allowed.
     */
    private class LoadSelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            catData.prepareTagFilters(pagerAdapter);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            resultsAdapter.setDocuments(catData.getDocuments());
            resultsAdapter.notifyDataSetChanged();
            selectAllButton.setEnabled(true);
            addToFolderButton.setEnabled(true);
        }

    }

    /**
     * Applies the launching folder's tags to the step lists. CatData returns early when the folder
     * id has not changed, so repeated refreshes keep the user's current choices.
     */
    @Override
    protected final void refreshContent() {
        Bundle bundle = this.getIntent().getExtras();
        this.catData.restoreFolderTags(bundle, pagerAdapter);
    }

    /**
     * Handles three cases. With 3 pages: on page 2 with a selection, the tags are saved and the
     * results are loaded. On page 0 or 1, it moves one page forward. On page 2 without a
     * selection, it shows a toast.
     */
    public void onClick_CATNextButton(View v) {
        if (viewPager.getCurrentItem() + 1 == viewPager.getAdapter().getCount()
                && isCurrentStepComplete()) {

            // Tags are saved before the query starts, so the folder records exactly the selection
            // being searched.
            catData.saveFolderTags(pagerAdapter);

            AsyncTask<Void, Void, Void> loadSelectionTask = new LoadSelectionTask();
            loadSelectionTask.execute();
        } else if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter()
                .getCount()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {

            ToastUtils.showLongToast(R.string.select_an_option);
        }
    }

    public void onClick_CATPreviousButton(View v) {
        // This button is hidden on page 0, and ViewPager clamps a negative index to 0 in any case.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    public void onClick_CATCloseButton(View view) {
        finish();
    }

    /**
     * Collects the id of every selected child, group by group. A non-empty selection map returns
     * RESULT_OK with the ids, and an empty one returns RESULT_CANCELED.
     */
    public void onClick_CATAddButton(View v) {
        Map<Integer, List<Integer>> selectionMap = resultsAdapter
                .getSelectionMap();

        final Intent data = new Intent();
        ArrayList<Integer> documentIds = new ArrayList<Integer>();

        for (int groupIndex : selectionMap.keySet()) {
            for (int childIndex : selectionMap.get(groupIndex)) {
                AbstractDocument d = resultsAdapter.getDocument(groupIndex,
                        childIndex);
                documentIds.add(d.getId());
            }
        }

        if (selectionMap.size() > 0) {
            data.putIntegerArrayListExtra("SelectedDocumentIds", documentIds);
            this.setResult(RESULT_OK, data);
        } else {
            this.setResult(RESULT_CANCELED, data);
        }

        finish();
    }

    /**
     * Toggles between all results selected and none. It does nothing before results are loaded,
     * while the documents are null.
     */
    public void onClick_CATDeselectButton(View v) {
        if (resultsAdapter != null && catData.getDocuments() != null) {
            if (resultsAdapter.getSelectedCount() == catData.getDocuments().length) {
                selectAllButton.setText(R.string.select_all_upper);

                // All are selected, so the selection is cleared.
                resultsAdapter.clearSelection();
            } else {
                selectAllButton.setText(R.string.deselect_all_upper);

                // Clearing first matters because toggleChildSelection flips a child. Without it,
                // children that were already selected would be deselected by the loop.
                resultsAdapter.clearSelection();
                final LibraryGroupObject[] groups = resultsAdapter.getGroups();

                for (int i = 0; i < groups.length; i++) {
                    for (int j = 0; j < groups[i].getChildCount(); j++) {
                        resultsAdapter.toggleChildSelection(i, j);
                    }
                }
            }

            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the last page is showing and its adapter has a selection.
     */
    public final boolean isCurrentStepComplete() {
        int last = catData.getLastIndex();

        return viewPager.getCurrentItem() == last
                && pagerAdapter.getAdapters()[last].hasSelection();
    }

    public final void setNumberText(String text) {
        numberText.setText(text);
    }

    /**
     * Walks the pages after the current one. A page whose parent category is the one just changed
     * loses its selection and its tags, because its options came from the old parent choice. Every
     * later non-null adapter is redrawn. For example, a change on page 0 to category 7 resets each
     * later step whose parent is 7.
     */
    public final void refreshLaterSteps(int parentCategoryId) {
        CategoryAdapter[] adapters = pagerAdapter.getAdapters();

        for (int i = viewPager.getCurrentItem() + 1; i < adapters.length; i++) {
            CategoryAdapter adapter = adapters[i];

            if (adapter != null) {
                if (adapter.hasParentCategory()) {
                    // Reset the following steps that depend on the changed
                    // category
                    if (parentCategoryId == adapter.getParentCategoryId()) {
                        adapter.clearSelection();
                        adapter.updateTags(new Tag[]{});
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the tags selected on the second step. It returns an empty array when reading them
     * raises a NullPointerException.
     */
    public final Tag[] getSelectedTags() {
        return CatData.getOuTags(pagerAdapter);
    }

}
