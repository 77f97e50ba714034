/*
 * Inflates a section header and shows its title in upper case under the default locale, showing a
 * null title as empty text; callers add getRoot() to their own layout.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class SectionTitle {

    private LinearLayout root;
    private MGTextView titleView;

    public SectionTitle(Context context, String title) {
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ds_title, null);
        titleView = (MGTextView) root.findViewById(R.id.titleTextView);
        titleView.setText(title != null ? title.toUpperCase() : "");
    }

    public LinearLayout getRoot() {
        return root;
    }
}
