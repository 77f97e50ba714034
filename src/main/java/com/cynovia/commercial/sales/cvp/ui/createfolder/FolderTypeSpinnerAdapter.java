/*
 * Spinner adapter for folder types in which row 0 is a header, not a choice. The closed spinner
 * shows a header label, with an asterisk when the field is mandatory. The open list hides row 0
 * behind a zero-height view, and isEnabled stops it from being picked. The element at index 0 of
 * the folders array is never shown, because its row becomes the header.
 */
package com.cynovia.commercial.sales.cvp.ui.createfolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class FolderTypeSpinnerAdapter extends BaseAdapter {

    private FolderType[] folders;
    private FolderActivity activity;
    private LayoutInflater inflater;
    private boolean mandatory;

    public FolderTypeSpinnerAdapter(FolderActivity activity, FolderType[] folders, boolean mandatory) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.folders = folders;
        this.mandatory = mandatory;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MGTextView view;

        if (position == 0) {
            view = new MGTextView(activity);
            view.setHeight(0);
        } else {
            view = (MGTextView)inflater.inflate(R.layout.row_spinner, null);
            view.setText(folders[position].getLabel());
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A convertView of the right type is reused; otherwise a new row is inflated.
            MGTextView textview = (MGTextView)(convertView instanceof MGTextView ? convertView : inflater.inflate(R.layout.createfolder_listrow, null));
            // When the header is the only row there are no folder types to pick, and the header
            // takes grey_dark_f0f0f0 instead of grey_super_dark_999999.
            textview.setTextColorRes(getCount() == 1 ? R.color.grey_dark_f0f0f0 : R.color.grey_super_dark_999999);
            textview.setText(activity.getString(R.string.folder_type_upper) + (mandatory ? " *" : ""));
            return textview;
        } else {
            MGTextView textview = (MGTextView)(convertView instanceof MGTextView ? convertView : inflater.inflate(R.layout.createfolder_listrow, null));
            FolderType folderType = folders[position];
            textview.setText(folderType.getLabel());
            textview.setTextColorRes(R.color.grey_itemlist_super_dark_333333);

            return textview;
        }
    }

    @Override
    public int getCount() {
        // Counts the header, because folders[0] takes its place; e.g. four elements give a header
        // and three choices.
        return folders.length;
    }

    @Override
    public Object getItem(int position) {
        return folders[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers have to go by position or getItem.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
