/*
 * Queues views per parent ViewGroup before they are attached. addView2 appends a view to its
 * parent's list, insertView puts it at the front, and flushViews adds each queued view to its
 * parent in list order. All three work on the lists created lazily by the synchronized
 * getOrCreateList. Parents are visited in HashMap order, which is unspecified.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PendingViewMap extends HashMap<ViewGroup, List<View>> {
    public PendingViewMap() {
        super();
    }

    private synchronized List<View> getOrCreateList(ViewGroup parent) {
        List<View> list2 = (List) super.get(parent);

        if (list2 == null) {
            list2 = new ArrayList<>();
            super.put(parent, list2);
        }

        return list2;
    }

    public final synchronized void addView2(ViewGroup viewGroup, View view) {
        this.getOrCreateList(viewGroup).add(view);
    }

    public final synchronized void insertView(ViewGroup viewGroup, View view) {
        this.getOrCreateList(viewGroup).add(0, view);
    }

    public final synchronized void flushViews() {
        for (Map.Entry<ViewGroup, List<View>> entry : this.entrySet()) {
            for (View view : entry.getValue()) {
                entry.getKey().addView(view);
            }
        }
    }
}
