/*
 * Presents the element's options as radio buttons in a grid and keeps the chosen option's text as
 * the value. loadOptions fills the options list, and an adapter draws one button per option,
 * checking the one whose text equals selected. A click stores the button's text in selected and
 * redraws the grid, which unchecks the others. setValue and setReadOnly change state the same way
 * and then refresh.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioElement extends DiscoverySheetComponent {

    /**
     * Text of the chosen option, or null until a click or setValue; getValue returns it as is, so
     * null means nothing was chosen.
     */
    private String selected;
    private TextView labelView;
    private GridView optionGrid;
    private List<String> options = new ArrayList<String>();
    private boolean readOnly;

    @Override
    public Object getValue() {
        return selected;
    }

    public RadioElement(Context context, DiscoverySheetElement definition) throws JSONException {
        super(definition);
        view = LayoutInflater.from(context).inflate(R.layout.ds_element_radiobuttons, null);
        labelView = (TextView) view.findViewById(R.id.labelTextView);
        optionGrid = (GridView) view.findViewById(R.id.radiobuttonGridView);
        loadOptions(definition.getAttributeJsonObject());
    }

    private void loadOptions(JSONObject attributes) throws JSONException {
        labelView.setText(attributes.getString("label"));
        JSONArray jsonOptions = attributes.optJSONArray("options");
        if (jsonOptions != null) {
            for (int i = 0; i < jsonOptions.length(); i++) {
                options.add(jsonOptions.getString(i));
            }
        }
        optionGrid.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return optionAt(position);
            }

            private String optionAt(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RadioButton ret;
                // Only recycled RadioButtons are reused; each keeps the click listener attached
                // when it was first created.
                if (convertView instanceof RadioButton) {
                    ret = (RadioButton) convertView;
                } else {
                    ret = new RadioButton(optionGrid.getContext());
                    ret.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the clicked button's text rather than a captured position, so
                            // a recycled button records the option it currently shows.
                            selected = String.valueOf(((RadioButton) v).getText());
                            notifyDataSetChanged();
                        }
                    });
                }

                ret.setEnabled(!readOnly);
                ret.setText(optionAt(position));
                // Selection is matched by text, so if two options share a text, both show as
                // checked.
                ret.setChecked(selected != null && selected.equals(optionAt(position)));
                return ret;
            }
        });
    }

    @Override
    public void setValue(Object value) throws JSONException {
        // Any String is accepted, even one that matches no option, in which case no button is
        // checked.
        selected = (String) value;
        ((BaseAdapter) optionGrid.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setReadOnly() {
        this.readOnly = true;
        ((BaseAdapter) optionGrid.getAdapter()).notifyDataSetChanged();
    }
}
