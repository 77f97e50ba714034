/*
 * Inflates the title layout as a single text view that shows the given text in upper case. Null
 * text is shown as empty, and the view is set to GONE when the text is null or empty; getView
 * hands the view to the caller.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class TitleView {
    public TitleView(Context context, String text) {
        super();
        this.titleView = (MGTextView) LayoutInflater.from(context).inflate(R.layout.vc_title, null);
        this.titleView.setText(text != null ? text.toUpperCase() : "");

        if (text == null || text.isEmpty()) {
            this.titleView.setVisibility(View.GONE);
        }
    }

    private MGTextView titleView;

    public final View getView() {
        return this.titleView;
    }
}
