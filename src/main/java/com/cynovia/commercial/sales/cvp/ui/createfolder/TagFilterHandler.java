/*
 * Spinner adapter that puts a header row in front of a tag list. Position 0 shows the header in
 * upper case and can be neither seen in the open list nor selected. Every later position maps to
 * tags[position - 1]. updateData swaps in new tags and a new header on the same adapter.
 */
package com.cynovia.commercial.sales.cvp.ui.createfolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class TagFilterHandler extends BaseAdapter {

    private Tag[] tags;
    private String header;
    private Context context;
    private LayoutInflater inflater;

    public TagFilterHandler(Context context, Tag[] tags, String header) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tags = tags;
        this.header = header;
    }

    /**
     * Only the fields change here; this method notifies no observers.
     */
    public final void updateData(Tag[] tags, String header) {
        this.tags = tags;
        this.header = header;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MGTextView view;

        if (position == 0) {
            view = new MGTextView(context);
            // The zero height keeps the header out of the open list.
            view.setHeight(0);
        } else {
            view = (MGTextView)inflater.inflate(R.layout.row_spinner, null);
            Tag tag = getTag(position);

            if (tag != null)
                view.setText(tag.getName());
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            MGTextView textview = (MGTextView)(convertView instanceof MGTextView ? convertView : inflater.inflate(R.layout.createfolder_listrow, null));
            // With no tags, getCount is 1 and the header takes the grey_dark_f0f0f0 color.
            textview.setTextColorRes(getCount() == 1 ? R.color.grey_dark_f0f0f0 : R.color.grey_super_dark_999999);
            textview.setText(header.toUpperCase());
            return textview;
        } else {
            MGTextView textview = (MGTextView)(convertView instanceof MGTextView ? convertView : inflater.inflate(R.layout.createfolder_listrow, null));
            Tag tag = getTag(position);
            textview.setTextColorRes(R.color.grey_itemlist_super_dark_333333);

            if (tag != null)
                textview.setText(tag.getName());

            return textview;
        }
    }

    @Override
    public int getCount() {
        // One more than the number of tags, for the header row; e.g. 3 tags give 4 rows.
        return tags.length + 1;
    }

    // Position 0 is the header row and has no tag
    public final Tag getTag(int i) {
        // Later positions shift down by one: position 1 gives tags[0] and position 3 gives
        // tags[2].
        return i == 0 ? null : tags[i - 1];
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the header row.
        return getTag(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row can't be chosen.
        return position != 0;
    }
}
