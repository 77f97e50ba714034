/*
 * Renders a discovery sheet element as a label over a grid of check boxes, one per option string
 * read from the element's attribute JSON. Selection is held as a list of option texts rather than
 * positions: clicks toggle a text in it, setValue adds texts from a JSON array, and getValue
 * returns the list as a JSON array. Each change refreshes the grid adapter, which rebuilds every
 * box's checked and enabled state from that list and the read-only flag.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.ui.views.MGNoneScrollableGridView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckboxComponent extends DiscoverySheetComponent {

    private TextView labelView;

    private MGNoneScrollableGridView optionGrid;
    private List<String> options = new ArrayList<>();
    /**
     * Option texts currently checked, in the order they were added; a text appears at most once
     * because clicks toggle it and setValue skips ones already present.
     */
    private List<String> selected = new ArrayList<>();

    private boolean readOnly;

    public CheckboxComponent(Context context, DiscoverySheetElement element) throws JSONException {
        super(element);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.ds_element_checkboxes, null);

        labelView = (TextView) view.findViewById(com.cynovia.sitibv.distributor.sales.cvp.R.id.labelTextView);
        optionGrid = (MGNoneScrollableGridView) view.findViewById(com.cynovia.sitibv.distributor.sales.cvp.R.id.checkboxGridView);

        loadOptions(element.getAttributeJsonObject());
    }

    private void loadOptions(JSONObject attribs) throws JSONException {
        // getString throws JSONException when the label is missing, which fails the constructor; a
        // missing options array just gives an empty grid.
        labelView.setText(attribs.getString("label"));

        JSONArray radAttribs = attribs.optJSONArray("options");
        if (radAttribs != null) {
            for (int i = 0; i < radAttribs.length(); i++) {
                options.add(radAttribs.getString(i));
            }
        }

        optionGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return getOption(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                CheckBox cb = null;

                // Recycled boxes already carry the toggle listener, so it is attached only when a
                // box is created.
                if (convertView instanceof CheckBox) {
                    cb = (CheckBox) convertView;
                } else {
                    cb = new CheckBox(optionGrid.getContext());
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Toggling by the box's text means two options with the same text
                            // share one checked state.
                            String text = String.valueOf(((CheckBox) v).getText());
                            if (selected.contains(text)) {
                                selected.remove(text);
                            } else {
                                selected.add(text);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }

                // Read-only boxes are disabled, so they keep their checked state but do not
                // respond to clicks.
                cb.setEnabled(readOnly? false : true);
                cb.setText(getOption(position));
                cb.setChecked(selected.contains(getOption(position)));

                return cb;
            }

            private String getOption(int position) {
                return options.get(position);
            }
        });
    }

    @Override
    public final void setValue(Object value) throws JSONException {
        // Expects a JSONArray of option texts; any other type throws ClassCastException. Values
        // are merged into the current selection, so earlier selections are never cleared, and
        // texts that are not among the options are kept and returned by getValue even though no
        // box shows them.
        JSONArray jsonArray = (JSONArray) value;
        for (int i = 0; i < jsonArray.length(); i++) {
            String text = jsonArray.getString(i);
            if (!selected.contains(text)) {
                selected.add(text);
            }
        }
        ((BaseAdapter) optionGrid.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public final Object getValue() {
        return new JSONArray(selected);
    }

    @Override
    public final void setReadOnly() {
        readOnly = true;
        ((BaseAdapter) optionGrid.getAdapter()).notifyDataSetChanged();
    }
}
