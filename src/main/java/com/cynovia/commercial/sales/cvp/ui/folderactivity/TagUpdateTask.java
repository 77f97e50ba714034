/*
 * Runnable that reads the user role and posts tag results for one folder through a
 * TagActionsPoster wrapping the listener. Roles other than GC and DISTRIBUTOR get only onRefresh.
 * For those two roles, tags come from the folder itself when it is the controller's current
 * folder, and from all tags otherwise. A GC also gets tags for category filters 1 and 5. Both
 * roles get tags for filters 3 and 4, posted singly or as arrays, before onSyncFinished.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks.TagActions;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks.TagActionsPoster;

/**
 * Resolves the tags of a folder according to the user role and posts them to the listener.
 */
final class TagUpdateTask implements Runnable {
    final FolderController controller;
    final TagActions listener;
    final Folder folder;
    TagActionsPoster poster;

    TagUpdateTask(FolderController controller, TagActions listener, Folder folder) {
        this.controller = controller;
        this.listener = listener;
        this.folder = folder;
        // Every result goes through this poster, never straight to the listener.
        this.poster = new TagActionsPoster(listener);
    }

    @Override
    public void run() {
        String role = controller.getUserRole();
        // role must not be null, since equals is called on it.
        boolean isDistributorOrGC = role.equals("GC") || role.equals("DISTRIBUTOR");
        if (!isDistributorOrGC) {
            this.poster.onRefresh();
            return;
        }
        Tag[] allTags;
        // Reference comparison: the current folder supplies its own tags, another folder is
        // matched against every known tag.
        if (this.folder == this.controller.getCurrentFolder()) {
            allTags = this.folder.getTags();
        } else {
            allTags = TagRepo.getAll();
        }
        // DISTRIBUTOR posts onSyncStarted. GC, the only other role that reaches this point,
        // resolves one tag each for filters 1 and 5 from allTags.
        if (role.equals("DISTRIBUTOR")) {
            this.poster.onSyncStarted();
        } else {
            Tag tag = CategoryRepo.getById(
                this.controller.getCategoryFilter(1).getCategoryId()
            ).getTag(allTags);
            
            Tag tag2 = CategoryRepo.getById(
                this.controller.getCategoryFilter(5).getCategoryId()
            ).getTag(allTags);
            
            this.poster.onTagAdded(tag, tag2);
        }
        // The same identity check chooses between one tag per filter, posted with onTagRemoved,
        // for another folder and all matching tags, posted with onTagsAdded, for the current
        // folder.
        if (this.folder != this.controller.getCurrentFolder()) {
            Tag tag = CategoryRepo.getById(
                this.controller.getCategoryFilter(3).getCategoryId()
            ).getTag(allTags);
            
            Tag tag2 = CategoryRepo.getById(
                this.controller.getCategoryFilter(4).getCategoryId()
            ).getTag(allTags);
            
            this.poster.onTagRemoved(tag, tag2);
        } else {
            Tag[] areaTags = CategoryRepo.getById(
                this.controller.getCategoryFilter(3).getCategoryId()
            ).getTags(allTags);
            
            Tag[] productTags = CategoryRepo.getById(
                this.controller.getCategoryFilter(4).getCategoryId()
            ).getTags(allTags);
            
            this.poster.onTagsAdded(areaTags, productTags);
        }
        // Posted last on both role paths, but not after the early onRefresh return.
        this.poster.onSyncFinished();
    }
}
