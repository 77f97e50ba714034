/*
 * Lists the tags of one wizard step and draws them as rows. The step's category, looked up in
 * CategoryRepo, must exist. Every tag list the adapter shows passes through that category's
 * filterTags, whether given to the constructor or later by setSelectedTags when a parent step's
 * selection changes. Selection state lives in SelectionListAdapter; getView reads it to style
 * single-select bars or multi-select rows with a checkbox.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class TagAdapter extends SelectionListAdapter {

    private StepWizard wizard;
    private Category category;
    private Tag[] tags;
    private FirstTimeActivity activity;

    public TagAdapter(StepWizard wizard, FirstTimeActivity activity, Tag... tags) {
        super(wizard.isMultiselect());
        this.wizard = wizard;
        // A step whose category isn't stored cannot be shown, so construction fails with a
        // RuntimeException.
        category= CategoryRepo.getById(wizard.getCategoryId());
        if(category ==null) {
            throw new RuntimeException("tagCategory not found ");
        }
        this.tags = category.filterTags(tags);
        this.activity = activity;
    }

    /**
     * Called with the parent step's selection: null or empty leaves this step with no rows, so
     * getCount returns 0.
     */
    public final void setSelectedTags(Tag... selectedTags) {
        if (selectedTags != null && selectedTags.length != 0) {
            tags = category.filterTags(selectedTags);
        } else {
            tags = new Tag[0];
        }
    }

    public final Category getCategory() {
        return category;
    }

    public final int getSortId() {
        return wizard.getSortId();
    }

    @Override
    public final int getCount() {
        return tags != null && tags.length != 0 ? tags.length : 0;
    }

    @Override
    public final Object getItem(int i) {
        return tags[i];
    }

    public final Tag getTag(int i) {
        return tags[i];
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup parent) {
        Tag tag = tags[i];
        // multiSelect is set by the superclass from the step's isMultiselect flag.
        if (multiSelect) {
            TagViewHolder holder;

            // A recycled row is reused only if it is the layout for this mode; the multi-select
            // row keeps its view holder in its tag.
            if(convertView instanceof RelativeLayout) {
                holder = (TagViewHolder)convertView.getTag();
            } else {
                convertView =(RelativeLayout)activity.getLayoutInflater().inflate(R.layout.firsttime_multi_row, null);
                holder = new TagViewHolder((RelativeLayout)convertView);
                convertView.setTag(holder);
            }
            holder.nameView.setTextColorRes(this.isSelected(i) ? R.color.yellow_grey_fbce07 : R.color.grey_itemlist_super_dark_333333);
            holder.nameView.setText(tag.getName());
            // The default OU tag is marked with a label
            if(category.getName(LocaleManager.getDefaultLocale()).equalsIgnoreCase("OU") && getSelectedIndices().length>0 && tag == activity.getSelectedTag()){
                holder.nameView.setText(tag.getName()+" "+activity.getString(R.string.default_label));
            }
            holder.checkedView.setImageResource(this.isSelected(i) ? R.drawable.wizard_checkbox_select : R.drawable.wizard_checkbox);

        } else {
            MGTextView tagView;

            if(convertView instanceof MGTextView) {
                tagView = (MGTextView) convertView;
            } else {
                convertView = tagView =(MGTextView)activity.getLayoutInflater().inflate(R.layout.firsttime_listrow, null);
            }
            // A selected single-select row shows white text on the yellow bar; other rows show
            // dark text on grey.
            tagView.setTextColorRes(this.isSelected(i) ? R.color.white_ffffff : R.color.grey_itemlist_super_dark_333333);
            tagView.setText(tag.getName());
            tagView.setBackgroundResource(this.isSelected(i) ? R.drawable.wizard_bar_selected_yellow : R.drawable.wizard_bar_grey);
        }

        return convertView;
    }


    /**
     * A parent category id of -1 marks a step with no parent.
     */
    public final boolean hasParentCategory(){
        if(wizard.getParentCategoryId()!=-1){
            return true;
        }else{
            return  false;
        }
    }

    public final int getCategoryId() {
        return wizard.getCategoryId();
    }

    public final int getParentCategoryId() {
        return wizard.getParentCategoryId();
    }
    
    public final boolean isMultiSelect(){
        return multiSelect;
    }

    /**
     * Finds the row's text and checkbox views once per inflated row.
     */
    final class TagViewHolder {

        public final MGTextView nameView;
        public final ImageView checkedView;

        public TagViewHolder(RelativeLayout layout) {
            nameView = (MGTextView) layout.findViewById(R.id.nameTextView);
            checkedView = (ImageView) layout.findViewById(R.id.checkedImageView);
        }
    }
}
