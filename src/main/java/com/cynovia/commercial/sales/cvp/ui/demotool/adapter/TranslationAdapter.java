/*
 * Fills a list with one text row per translation, showing its language name and a distinct
 * background for the translation held as selected. getView inflates the row layout only when no
 * recycled view is passed in, and otherwise reuses the holder kept in the view's tag. Each bind
 * compares its item with the adapter's selected field, so setSelected shows up only when rows are
 * next bound, since it does not notify the list itself.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTTranslation;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public final class TranslationAdapter extends ArrayAdapter<DTTranslation> {

    private DTTranslation selected;

    public TranslationAdapter(Context context, List<DTTranslation> translations) {
        super(context, R.layout.firsttime_listrow, translations);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.firsttime_listrow, parent, false);
            // The holder casts the whole inflated row to MGTextView, so the root of the row layout
            // must be that view; the text color is set once per inflated row, not on every bind.
            holder = new ViewHolder(convertView);

        } else {
            // A recycled view carries the holder stored by setTag when it was first bound, so no
            // lookup of child views is needed.
            holder = (ViewHolder) convertView.getTag();
        }

        DTTranslation translation = getItem(position);
        holder.bind(translation);
        convertView.setTag(holder);

        return convertView;
    }

    public final void setSelected(DTTranslation selected) {
        this.selected = selected;
    }

    public final DTTranslation getSelected() {
        return selected;
    }


    private final class ViewHolder {

        private MGTextView label;

        public ViewHolder(View itemView) {
            label = (MGTextView) itemView;
            label.setTextColorRes(R.color.grey_itemlist_super_dark_333333);
        }

        public void bind(DTTranslation translation) {
            label.setText(translation.getLanguageName());
            // Both branches set a background, so a recycled row never keeps the highlight of the
            // item it showed before.
            if (translation.equals(selected)) {
                label.setBackgroundResource(R.drawable.wizard_bar_selected_yellow);
            } else {
                label.setBackgroundResource(R.drawable.language_item_bg);
            }
        }
    }
}
