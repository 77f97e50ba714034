/*
 * Base for discovery sheet form components: each keeps its source element and a root view that
 * subclasses assign, and gives the form manager a way to get and set its value and to make it
 * read-only.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.view.View;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;

import org.json.JSONException;

public abstract class DiscoverySheetComponent {

    protected DiscoverySheetElement element;
    protected View view;

    protected DiscoverySheetComponent(DiscoverySheetElement element) {
        this.element = element;
    }

    public final View getView() {
        return view;
    }

    public abstract void setValue(Object value) throws JSONException;

    public abstract Object getValue();

    public abstract void setReadOnly();

}
