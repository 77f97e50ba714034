/*
 * Groups the adapter's tags under each category on a worker thread. The result comes back on the
 * UI thread, where it is merged into the adapter's map and the list is redrawn.
 */
package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import android.os.AsyncTask;

import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds the filter adapter's children off the UI thread: per category its visible tags sorted
 * by name, then notifies the list.
 */
final class RefreshTagsTask extends AsyncTask<Void, Void, Map<Category, List<Tag>>> {

    private final LibraryFilterAdapter adapter;
    private final List<Category> categories;
    private final List<Tag> tags;

    RefreshTagsTask(LibraryFilterAdapter adapter) {
        this.adapter = adapter;
        // Both lists are copied here, on the thread that creates the task, so later changes to the
        // adapter's lists do not reach the background loop.
        this.categories = new ArrayList<>(adapter.categories);
        this.tags = new ArrayList<>(adapter.tags);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<Category, List<Tag>> doInBackground(Void... params) {
        Map<Category, List<Tag>> result = new HashMap<>();
        for (Category category : categories) {
            List<Tag> visible = new ArrayList<>();
            for (Tag tag : tags) {
                // A tag joins a group when its category id matches, so a tag without a category is
                // never placed in any group.
                if (tag.hasCategory() && tag.getCategory().getId() == category.getId() && adapter.isTagVisible(tag)) {
                    visible.add(tag);
                }
            }
            Collections.sort(visible, new TagNameComparator(this));
            result.put(category, visible);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<Category, List<Tag>> result) {
        // putAll overwrites the entries for the categories just rebuilt and leaves any other keys
        // in the map.
        adapter.tagsByCategory.putAll(result);
        adapter.superNotifyDataSetChanged();
    }
}
