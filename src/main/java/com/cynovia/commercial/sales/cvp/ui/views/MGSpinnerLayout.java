/*
 * Row built in code that holds a tag spinner for one category plus an arrow icon on the right.
 * setTags fills the spinner with the category's tags filtered by tags chosen elsewhere, and
 * enables it only when there is something to pick. A user's pick is stored as the selected tag and
 * passed to the CreateFolderView callback through updateSpinners, along with this row's category
 * id and filter category id. setSelectedTag moves the spinner to a tag given from outside.
 * Touching the spinner first hides the keyboard and clears focus.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.createfolder.CreateFolderView;
import com.cynovia.commercial.sales.cvp.ui.createfolder.TagFilterHandler;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.Arrays;

public class MGSpinnerLayout extends RelativeLayout implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

    /**
     * Looked up once by id in the constructor; setTags requires it to be non-null.
     */
    private Category category;
    /**
     * Id of the category whose tags filter this one; -1 means none, which lets the spinner be
     * enabled without filter tags.
     */
    private int filterCategoryId;
    private Spinner spinner;
    private TagFilterHandler tagAdapter;
    private CreateFolderView callback;
    private FolderActivity activity;
    /**
     * The last tag picked or set; it is kept when the spinner returns to position 0.
     */
    private Tag selectedTag;

    public MGSpinnerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGSpinnerLayout(FolderActivity folderActivity, CreateFolderView createFolderView, final int categoryId, final int filterCategoryId) {
        super(folderActivity);
        activity = folderActivity;
        this.callback = createFolderView;
        this.category = CategoryRepo.getById(categoryId);
        this.filterCategoryId = filterCategoryId;

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        spinner = new Spinner(folderActivity);
        spinner.setTag("dropdown" + categoryId);

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        spinner.setLayoutParams(spinnerParams);
        spinner.setBackgroundResource(R.drawable.create_folder_typein_bar1);
        spinner.setPadding(10, 0, 0, 0);

        ImageView image = new ImageView(folderActivity);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageParams.setMargins(0, 0, 30, 0);
        image.setImageResource(R.drawable.create_folder_arrow_right_grey);
        addView(spinner);
        addView(image, imageParams);
        // Called with no filter tags, so the first adapter holds the category filtered by an empty
        // list; the listeners are attached only afterwards.
        setTags();
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
    }

    @Override
    public String toString() {
        // Used in the debug log lines; needs a non-null category.
        return "[MGSpinner categoryId=" + category.getId() + ", filterCategoryId=" + filterCategoryId + ", selectedTag=" + (selectedTag != null ? selectedTag.getName() : null) + "]";
    }

    public final void setTags(Tag... filterTags) {

        if (AppConfig.debugMode)
            Log.d("Spinner", "setTagAdapter filterTags " + this + " " + Arrays.asList(filterTags));

        // A missing category stops construction here, because the constructor calls this method.
        if (category == null)
            throw new NullPointerException("No tagCategory for " + category);

        // The adapter is created once and then refreshed in place; either way it is set on the
        // spinner again.
        if (tagAdapter == null) {
            tagAdapter = new TagFilterHandler(activity, category.filterTags(filterTags), category.getName());
        } else {
            tagAdapter.updateData(category.filterTags(filterTags), category.getName());
        }
        spinner.setAdapter(tagAdapter);
        // Example: with filterCategoryId 3 and no filter tags, the spinner is disabled even when
        // the category has tags; with -1 it is enabled whenever the adapter is not empty.
        setSpinnerEnabled(tagAdapter.getCount() > 0 && (filterCategoryId == -1 || filterTags.length > 0));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (activity.getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(activity.getCurrentFocus());
            activity.getCurrentFocus().clearFocus();
        }
        // Returning false lets the spinner still handle the touch and open.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Position 0 is not treated as a tag pick: if the previously selected tag is still in the
        // list, the spinner is moved back to that entry instead.
        if (position == 0) {
            for (int i = 1; i < tagAdapter.getCount(); i++) {
                if (tagAdapter.getTag(i).equals(selectedTag)) {
                    selectItem(i);
                    return;
                }
            }
        }
        selectItem(position);
    }

    private void selectItem(int position) {

        if (AppConfig.debugMode)
            Log.d("Spinner", "onItemSelected " + this + " " + position + " " + spinner.isEnabled());

        // A disabled spinner ignores picks, so selectedTag and the callback stay unchanged.
        if (spinner.isEnabled()) {
            selectedTag = tagAdapter.getTag(position);

            // A position with no tag notifies nothing, though selectedTag has already been
            // overwritten with null.
            if (selectedTag != null) {
                setSelectedTag(selectedTag);
                callback.updateSpinners(category.getId(), filterCategoryId, selectedTag);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public final void setSpinnerEnabled(boolean enable) {

        if (AppConfig.debugMode)
            Log.d("Spinner", "setSpinnerEnabled " + enable + " " + this);
        spinner.setEnabled(enable);
    }

    public final void setSelectedTag(Tag tag) {

        if (tag != null) {
            // The search starts at 1, skipping the first entry; a null or unlisted tag moves the
            // spinner to position 0 and leaves selectedTag as it was.
            for (int i = 1; i < tagAdapter.getCount(); i++) {
                if (tagAdapter.getTag(i).equals(tag)) {
                    spinner.setSelection(i);
                    selectedTag = tag;
                    return;
                }
            }
        }
        spinner.setSelection(0);
    }

    public final Tag getSelectedTag() {
        return selectedTag;
    }

    public final Category getCategory() {
        return category;
    }

    public final int getFilterCategoryId() {
        return filterCategoryId;
    }

}
