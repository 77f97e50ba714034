/*
 * Holds the label of a CategoryAdapter group's toggle row; a click flips that group's expansion
 * and refreshes the list, so the row count and the label change. position is set by the adapter on
 * each bind.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.view.View;
import android.widget.TextView;

import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class CategoryViewMoreHolder {
    int position;
    TextView label;

    public CategoryViewMoreHolder(final CategoryAdapter adapter, View view) {
        this.label = (TextView) view.findViewById(R.id.viewMoreTextView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleExpanded(position);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
