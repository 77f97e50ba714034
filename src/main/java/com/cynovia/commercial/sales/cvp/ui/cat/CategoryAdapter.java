/*
 * Supplies the rows of one wizard step's list: either the tags of the step's category or, for a
 * challenge step, the challenges that match tags chosen elsewhere, with single or multiple
 * selection handled by SelectionListAdapter. The constructor resolves the category for tag steps
 * and then fills the list through updateTags. updateTags rebuilds the items list of TagItem or
 * ChallengeItem wrappers and notifies observers, and getView reads those wrappers back by
 * position. Whether rows are tags or challenges is fixed by the step for the adapter's whole life,
 * so every row of one adapter has the same view type.
 */
package com.cynovia.commercial.sales.cvp.ui.cat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.ChallengeRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class CategoryAdapter extends SelectionListAdapter {

    private CatActivity activity;
    private Category category;
    private StepWizardCAT stepWizard;
    private Tag[] tags;
    private Challenge[] challenges;
    /**
     * Row data read by getCount and getView; replaced by each non-null call to updateTags, while
     * tags and challenges keep the arrays it was built from.
     */
    private List<BaseItem> items = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * The selection mode comes from the step. Called with no tags, the varargs array is empty
     * rather than null, so the list is still built, from an empty selection.
     */
    public CategoryAdapter(StepWizardCAT stepWizard, CatActivity activity, Tag... selectedTags) {
        super(stepWizard.isMultiselect());
        this.stepWizard = stepWizard;
        this.activity = activity;
        if (!stepWizard.isChallenge()) {
            category = CategoryRepo.getById(stepWizard.getCategoryId());
            // Tag steps read their rows from the category in updateTags, so a missing category is
            // reported here with the step in the message.
            if (category == null) {
                throw new RuntimeException("tagCategory not found " + stepWizard);
            }
        }
        updateTags(selectedTags);
    }

    /**
     * Reports multi-select mode; the pager's click handler clears the selection before toggling
     * when this is false.
     */
    public boolean getSelectedIndex2() {
        return multiSelect;
    }

    /**
     * A null argument only drops the tags and challenges arrays, and the items list keeps its
     * previous rows. Any non-null array, even an empty one, rebuilds items from scratch.
     */
    public void updateTags(Tag... selectedTags) {
        if (selectedTags == null) {
            this.tags = null;
            this.challenges = null;
        } else {
            items.clear();
            if (!stepWizard.isChallenge()) {
                // The category's filterTags turns the given selection into this step's tag rows.
                tags = category.filterTags(selectedTags);

                for (Tag tag : tags) {
                    items.add(new TagItem(tag));
                }
                challenges = null;

            } else {
                // For the branch named GC the lookup uses getByTagsIntersection with the
                // activity's selected tags as well as the given ones; other branches look up by
                // the given tags alone.
                if (UserSettingsRepo.get().getBranchName().equals("GC")) {
                    challenges = ChallengeRepo.getByTagsIntersection(activity.getSelectedTags(), selectedTags);
                } else {
                    challenges = ChallengeRepo.getByTags(selectedTags);
                }

                // Challenges are listed by name ignoring case, so alpha, Beta and gamma sort in
                // that order whatever their capitals.
                Arrays.sort(challenges, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Challenge firstObject = (Challenge) lhs;
                        Challenge secondObject = (Challenge) rhs;

                        return firstObject.getName().compareToIgnoreCase(secondObject.getName());
                    }
                });

                for (Challenge challenge : challenges) {
                    items.add(new ChallengeItem(challenge));
                }
                tags = null;
            }
        }
        notifyDataSetChanged();
    }

    public int getSortId() {
        return stepWizard.getSortId();
    }

    /**
     * A parent category id of -1 marks a step without a parent.
     */
    public boolean hasParentCategory() {
        return stepWizard.getParentCategoryId() != -1;
    }

    public int getParentCategoryId() {
        return stepWizard.getParentCategoryId();
    }

    public int getCount() {
        return items.size();
    }

    private BaseItem getItemAt(int position) {
        BaseItem baseItem = items.get(position);
        return baseItem;
    }

    /**
     * Rows have no stable ids; the position itself is returned.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Tag rows in multi-select mode and every challenge row use the multi row layout with a
     * RowHolder kept in the view's tag, while single-select tag rows are a plain MGTextView. A
     * recycled view is reused only when its class matches the needed layout; otherwise a new one
     * is inflated.
     */
    public View getView(int positionInSet, View convertView, ViewGroup parent) {
        final int grey_super_item_list_dark_333333 = R.color.grey_itemlist_super_dark_333333;
        final int white_ffffff = R.color.white_ffffff;
        final int red_dd1d21 = R.color.red_dd1d21;

        if (getItemViewType(positionInSet) == 0) {
            TagItem item = (TagItem) getItemAt(positionInSet);
            Tag tag = item.getTag();

            RowHolder holder;
            final LayoutInflater inflater = LayoutInflater.from(activity);
            if (multiSelect) {
                if (convertView instanceof RelativeLayout) {
                    convertView = (RelativeLayout) convertView;
                    holder = (RowHolder) convertView.getTag();
                } else {
                    convertView = (RelativeLayout) inflater.inflate(R.layout.cat_tags_listrow_multi, null);
                    holder = new RowHolder((RelativeLayout) convertView);
                    convertView.setTag(holder);
                }
                // Selected rows get red text and a checked box, unselected ones dark grey text and
                // an empty box.
                holder.nameText.setTextColorRes(isSelected(positionInSet) ? red_dd1d21 : grey_super_item_list_dark_333333);
                holder.nameText.setText(tag.getName().toUpperCase());
                holder.checkedImage.setImageResource(isSelected(positionInSet) ? R.drawable.cat_check_box_vinked_active : R.drawable.cat_results_box_empty);

            } else {
                if (convertView instanceof MGTextView) {
                    convertView = (MGTextView) convertView;
                } else {
                    convertView = (MGTextView) inflater.inflate(R.layout.cat_tags_listrow_single, null);
                }
                MGTextView txtView = (MGTextView) convertView;
                txtView.setText(tag.getName());
                // In single mode the selected row is inverted: white text on red instead of dark
                // grey text on the grey bar.
                txtView.setTextColorRes(isSelected(positionInSet) ? white_ffffff : grey_super_item_list_dark_333333);
                txtView.setBackgroundResource(isSelected(positionInSet) ? red_dd1d21 : R.drawable.cat_bar_grey);
            }

        } else {
            ChallengeItem item = (ChallengeItem) getItemAt(positionInSet);
            Challenge challenge = item.getChallenge();

            RowHolder holder;

            final LayoutInflater inflater = LayoutInflater.from(activity);
            // Challenge rows ignore the multiSelect flag and always use the checkbox layout.
            if (convertView instanceof RelativeLayout) {
                convertView = (RelativeLayout) convertView;
                holder = (RowHolder) convertView.getTag();
            } else {
                convertView = (RelativeLayout) inflater.inflate(R.layout.cat_tags_listrow_multi, null);
                holder = new RowHolder((RelativeLayout) convertView);
                convertView.setTag(holder);
            }

            holder.nameText.setTextColorRes(isSelected(positionInSet) ? red_dd1d21 : grey_super_item_list_dark_333333);
            holder.nameText.setText(challenge.getName().toUpperCase());
            holder.checkedImage.setImageResource(isSelected(positionInSet) ? R.drawable.cat_check_box_vinked_active : R.drawable.cat_results_box_empty);
        }
        return convertView;
    }

    /**
     * Type 0 is a tag row and 1 a challenge row; the value depends only on the step, never on the
     * position.
     */
    public int getItemViewType(int position) {
        return stepWizard.isChallenge() ? 1 : 0;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getCategoryId() {
        return stepWizard.getCategoryId();
    }

    /**
     * ViewHolder
     */
    final class RowHolder {
        public final MGTextView nameText;
        public final ImageView checkedImage;

        /**
         * Looks up the text and checkbox views once per inflated row, so recycled rows skip
         * findViewById.
         */
        public RowHolder(RelativeLayout view) {
            nameText = (MGTextView) view.findViewById(R.id.nameTextView);
            checkedImage = (ImageView) view.findViewById(R.id.checkedImageView);
        }
    }

    public static final class TagItem extends BaseItem {
        private Tag tag;

        public TagItem(Tag tag) {
            this.tag = tag;
        }

        public Tag getTag() {
            return tag;
        }
    }

    public static final class ChallengeItem extends BaseItem {
        private Challenge challenge;

        public ChallengeItem(Challenge challenge) {
            this.challenge = challenge;
        }

        public Challenge getChallenge() {
            return challenge;
        }
    }

    /**
     * The private constructor still lets the nested TagItem and ChallengeItem extend it, while no
     * class outside CategoryAdapter can.
     */
    private static class BaseItem {
        private BaseItem() {
        }
    }
}
