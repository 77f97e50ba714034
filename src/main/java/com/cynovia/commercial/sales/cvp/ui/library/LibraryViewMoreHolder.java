/*
 * Holds the label of a LibraryAdapter group's toggle row. A click flips that group's expansion and
 * refreshes the list, so the row count and the label change; position is set by the adapter on
 * each bind, because the row view is recycled across groups.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class LibraryViewMoreHolder {
    int position;
    TextView label;

    public LibraryViewMoreHolder(final LibraryAdapter adapter, final View view) {
        this.label = (TextView) view.findViewById(R.id.viewMoreTextView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleExpanded(position);
                adapter.notifyDataSetChanged();
            }
        });
        // Dims the row while it is pressed and restores it on release or cancel; returning false
        // lets the click listener still fire.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1f);
                }

                return false;
            }
        });
    }
}
