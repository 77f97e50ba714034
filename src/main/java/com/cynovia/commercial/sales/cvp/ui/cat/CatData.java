/*
 * Holds the wizard's state: the steps, user settings, the folder being prefilled or updated, and
 * the documents found. It translates between list selections and tags in four directions: folder
 * tags into the lists, a parent step's selection into its child step's options, the selections
 * back into the folder, and the selections into tag groups for the document query.
 * loadUserSettings and loadSteps must run first, since every other method reads userSettings or
 * steps.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardCatRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CatData {

    /**
     * Set by restoreFolderTags. It stays null when the id is -1, so saveFolderTags then writes
     * nothing.
     */
    private Folder folder;

    /**
     * Integer.MIN_VALUE is never a passed id, so the first restore always runs, even for -1.
     */
    private int lastFolderId = Integer.MIN_VALUE;

    private UserSettings userSettings;

    private StepWizardCAT[] steps;

    /**
     * Null until prepareTagFilters has run. CatActivity uses that to ignore Select All before
     * results exist.
     */
    private AbstractDocument[] documents = null;

    /**
     * Builds one tag array per step, walking from the last step to the first. A multi-select step
     * contributes all its selected tags. A challenge step contributes the tags of every segment of
     * the selected challenges. Any other step contributes its single selected tag. The groups are
     * passed in that reversed order to PublicDocumentVersionDao.getByTagGroups. The loop runs over
     * the list views and uses the same index into steps.
     */
    public final void prepareTagFilters(CategoryPagerAdapter pagerAdapter) {

        final List<Tag[]> intersectedTags = new ArrayList<Tag[]>();

        for (int i = pagerAdapter.getListViews().length - 1; i >= 0; i--) {
            if (steps[i].isMultiselect() && !steps[i].isChallenge()) {
                intersectedTags.add(SelectionListAdapter
                        .getSelectedCategoryTags(pagerAdapter.getListViews()[i]));
            } else if (steps[i].isChallenge()) {
                List<Tag> challengeTags = new ArrayList<Tag>();

                // The challenge selection is read from the pager's challenge list view rather than
                // from the list views array.
                Challenge[] c = SelectionListAdapter.getSelectedChallenges(pagerAdapter.getChallengeListView());

                for (Challenge challenge : c) {
                    for (ChallengeSegment segment : challenge.getChallengeSegments()) {
                        challengeTags.add(segment.getTag());
                    }
                }

                intersectedTags.add(challengeTags.toArray(new Tag[challengeTags.size()]));
            } else {
                intersectedTags.add(new Tag[]{SelectionListAdapter
                        .getSelectedCategoryTag(pagerAdapter
                                .getListViews()[i])});
            }
        }
        documents = PublicDocumentVersionDao.getByTagGroups(intersectedTags);
    }

    /**
     * Skips work when the folder id has not changed. The id is recorded before the branch check,
     * so users of branch "UIB" also skip repeated calls but never get tags applied. A missing
     * "FolderId" extra reads as 0, which is Bundle's default.
     */
    public final void restoreFolderTags(Bundle bundle,
                                        CategoryPagerAdapter pagerAdapter) {
        if (this.lastFolderId == bundle.getInt("FolderId")) {
            return;
        }

        this.lastFolderId = bundle.getInt("FolderId");

        if (userSettings.getBranchName().equals("UIB")) {
            return;
        }

        this.folder = (this.lastFolderId != -1 ? FolderDao
                .getFolderById(this.lastFolderId) : null);

        Tag[] tagsToApply = null;

        // The folder's CAT tags are preferred, and its general tags are used when it has no CAT
        // tags. Without a folder, null is passed to every list.
        if (this.folder != null) {
            tagsToApply = this.folder.getCatTags();
            if (tagsToApply.length == 0) {
                tagsToApply = this.folder.getTags();
            }
        }

        /*
         * Apply the folder's tags to the ListViews
         */
        final ListView[] listViews = pagerAdapter
                .getListViews();

        // Each step first receives its parent's tags and then gets its own selection set. A parent
        // on an earlier page is already filled when its child is processed.
        for (int i = 0; i < steps.length; i++) {
            this.propagateParentTags(pagerAdapter, i);
            if (!steps[i].isChallenge()) {
                SelectionListAdapter.setSelectedTags(listViews[i], tagsToApply);
            }
        }
    }

    /**
     * A step with a parent category takes its options from that parent's page, and a challenge
     * step takes them from the previous page. A multi-select parent passes all its selected tags,
     * and a single-select parent passes one. The pager is notified even when the parent has no
     * selection, which in CatActivity refreshes the buttons and titles. A step with neither a
     * parent nor a challenge is left untouched.
     */
    public final void propagateParentTags(CategoryPagerAdapter adapters, int i) {
        if (steps[i].getParentCategoryId() != -1) {
            final CategoryAdapter[] theAdapters = adapters.getAdapters();
            final ListView[] listViews = adapters.getListViews();

            int parentIndex = adapters.findIndexByCategoryId(steps[i]
                    .getParentCategoryId());

            if (theAdapters[parentIndex].hasSelection()) {
                if (steps[parentIndex].isMultiselect()) {
                    Tag[] tags = SelectionListAdapter.getSelectedCategoryTags(listViews[parentIndex]);

                    theAdapters[i].updateTags(tags);
                } else {
                    Tag t = SelectionListAdapter
                            .getSelectedCategoryTag(listViews[parentIndex]);

                    theAdapters[i].updateTags(new Tag[]{t});
                }

                theAdapters[i].notifyDataSetChanged();
            }

            adapters.notifyDataSetChanged();
        } else if (steps[i].isChallenge()) {
            final CategoryAdapter[] theAdapters = adapters.getAdapters();
            final ListView[] listViews = adapters.getListViews();

            // For i = 0 there is no previous page, and the check below skips it.
            int parentIndex = i - 1;

            if (parentIndex >= 0 && theAdapters[parentIndex].hasSelection()) {
                if (steps[parentIndex].isMultiselect()) {
                    Tag[] tags = SelectionListAdapter.getSelectedCategoryTags(listViews[parentIndex]);

                    theAdapters[i].updateTags(tags);
                } else {
                    Tag t = SelectionListAdapter
                            .getSelectedCategoryTag(listViews[parentIndex]);

                    theAdapters[i].updateTags(new Tag[]{t});
                }

                theAdapters[i].notifyDataSetChanged();
            }

            adapters.notifyDataSetChanged();
        }
    }

    /**
     * Gathers the selections of every non-challenge step in step order, one tag for single-select
     * and all tags for multi-select. It replaces the folder's CAT tags with them. Challenge
     * choices are not stored, and nothing happens without a folder.
     */
    public final void saveFolderTags(CategoryPagerAdapter pagerAdapter) {
        if (folder != null) {

            final ListView[] listViews = pagerAdapter.getListViews();

            final List<Tag> tags = new ArrayList<Tag>();

            for (int i = 0; i < steps.length; i++) {
                if (!steps[i].isChallenge()) {
                    if (!steps[i].isMultiselect()) {
                        tags.add(SelectionListAdapter.getSelectedCategoryTag(listViews[i]));
                    } else {
                        Collections.addAll(
                                tags,
                                SelectionListAdapter
                                        .getSelectedCategoryTags(listViews[i]));
                    }
                }
            }

            folder.setCatTags(tags.toArray(new Tag[tags.size()]));
        }
    }

    public static Tag[] getOuTags(CategoryPagerAdapter pagerAdapter) {

        /*
         * Returns the tags selected on the second step
         */

        if (AppConfig.debugMode) {
            Log.d("catdebug", "catActivity getOUTags");
        }

        Tag[] res;
        try {
            // Index 1 is the second step.
            final List<Tag> tags = new ArrayList<Tag>(Arrays.asList(
                    SelectionListAdapter.getSelectedCategoryTags(
                            pagerAdapter.getListViews()[1])));

            // The loop only writes each tag to the debug log.
            for (Tag tag : tags) {
                if (AppConfig.debugMode) {
                    Log.d("catdebug", String.valueOf(tag));
                }
            }

            res = tags.toArray(new Tag[tags.size()]);
        } catch (NullPointerException e) {
            res = new Tag[]{};
        }
        return res;
    }

    public final void loadUserSettings() {
        userSettings = UserSettingsRepo.get();
    }

    public final UserSettings getUserSettings() {
        return userSettings;
    }

    public final void loadSteps() {
        steps = StepWizardCatRepo.getAll();
    }

    public final StepWizardCAT[] getSteps() {
        return steps;
    }

    /**
     * Returns -1 when no steps are loaded.
     */
    public final int getLastIndex() {
        return steps.length - 1;
    }

    public final AbstractDocument[] getDocuments() {
        return documents;
    }

}
