/*
 * Spinner that serves as a CellView: it exposes its selection as text and lets a string select the
 * matching entry.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.CellView;

public class MGDropDownView extends AppCompatSpinner implements CellView {

    public MGDropDownView(Context context) {
        super(context);
    }

    public MGDropDownView(Context context, int mode) {
        super(context, mode);
    }

    public MGDropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGDropDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MGDropDownView(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    @Override
    public String getTextCell() {
        // With no selection, getSelectedItem returns null, so callers need a selected item before
        // calling this.
        return getSelectedItem().toString();
    }

    @Override
    public void setTextCell(String text) {
        // Without an adapter, or when no String item matches ignoring case, the current selection
        // is kept; the first match wins.
        if (getAdapter() != null) {
            for (int i = 0; i < getAdapter().getCount(); ++i) {
                if (getAdapter().getItem(i) instanceof String) {
                    String itemLine = (String) getAdapter().getItem(i);
                    if (itemLine.equalsIgnoreCase(text)) {
                        setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public int getSelectedIndex() {
        // The adapter position, or -1 when nothing is selected.
        return getSelectedItemPosition();
    }
}
