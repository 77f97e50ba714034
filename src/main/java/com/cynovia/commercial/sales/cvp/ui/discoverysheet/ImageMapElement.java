/*
 * Shows a labelled image loaded from storage together with a set of legends, each a titled grid of
 * checkboxes, and collects the checked options as the element's value. The constructor inflates
 * the layout, then loadLegends builds one Legend per JSON entry and places the legends alternately
 * in the left and right columns. Each Legend keeps its own list of selected option texts, updated
 * by its checkbox listener and by setValue. getValue gathers these lists into one JSON object
 * keyed by legend id. setReadOnly only flips a shared flag and refreshes every legend's adapter so
 * the checkboxes redraw disabled.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.ui.views.MGNoneScrollableGridView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageMapElement extends DiscoverySheetComponent {

    private TextView labelView;
    private ImageView imageView;
    private LinearLayout leftColumn;
    private LinearLayout rightColumn;
    /**
     * Legends in definition order; the list's size at insertion time also picks the column.
     */
    private List<Legend> legends = new ArrayList<Legend>();
    private boolean readOnly;

    @Override
    public Object getValue() {
        JSONObject ret = new JSONObject();
        for (Legend legend : legends) {
            legend.writeValue(ret);
        }
        return ret;
    }

    public ImageMapElement(Context context, DiscoverySheetElement definition) throws JSONException {
        super(definition);
        view = LayoutInflater.from(context).inflate(R.layout.ds_element_imagemap, null);
        labelView = (TextView) view.findViewById(R.id.labelTextView);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        leftColumn = (LinearLayout) view.findViewById(R.id.leftOptions);
        rightColumn = (LinearLayout) view.findViewById(R.id.rightOptions);
        // Must run after view is assigned, because each Legend inflates its layout from view's
        // context.
        loadLegends(definition, definition.getAttributeJsonObject());
    }

    private void loadLegends(DiscoverySheetElement definition, JSONObject attributes) throws JSONException {
        labelView.setText(attributes.getString("label"));
        ImageLoader.loadImage(imageView, StorageFiles.getDiscoverySheetImageMapFile(definition));
        // A missing "legends" array leaves both columns empty; a legend without an integer "id" or
        // a "label" makes the constructor throw.
        JSONArray jsonLegends = attributes.optJSONArray("legends");
        if (jsonLegends != null) {
            for (int i = 0, size = jsonLegends.length(); i < size; i++) {
                Legend legend = new Legend(jsonLegends.getJSONObject(i));
                // Legends alternate between the left and right column
                (legends.size() % 2 == 0 ? leftColumn : rightColumn).addView(legend.getRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Added only after placement, so the first legend (size 0) goes left, the second
                // right and the third left again.
                legends.add(legend);
            }
        }
    }

    @Override
    public void setValue(Object value) throws JSONException {
        // Only legends whose id is a key in the input are touched, and their stored choices are
        // added to but never cleared; every legend's grid is refreshed either way.
        JSONObject values = (JSONObject) value;
        for (Legend legend : legends) {
            if (values.has(legend.getKey())) {
                legend.setSelectedValues(values.getJSONArray(legend.getKey()));
            }
            ((BaseAdapter) legend.getGridView().getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void setReadOnly() {
        this.readOnly = true;
        for (Legend legend : legends) {
            ((BaseAdapter) legend.getGridView().getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * One legend: a label plus a checkbox grid over its options, with the checked texts held in
     * selected.
     */
    private final class Legend {

        private int id;
        private View root;
        private TextView labelView;
        private MGNoneScrollableGridView gridView;
        private List<String> options = new ArrayList<String>();
        /**
         * Checked option texts in the order they were checked; the listener and setSelectedValues
         * keep it free of duplicates.
         */
        private List<String> selected = new ArrayList<String>();

        public Legend(JSONObject definition) throws JSONException {
            this.root = LayoutInflater.from(view.getContext()).inflate(R.layout.ds_element_imagemap_legend, null);
            this.labelView = (TextView) root.findViewById(R.id.labelTextView);
            this.gridView = (MGNoneScrollableGridView) root.findViewById(R.id.gridView);
            populate(definition);
        }

        public View getRoot() {
            return root;
        }

        public MGNoneScrollableGridView getGridView() {
            return gridView;
        }

        private void populate(JSONObject definition) throws JSONException {
            this.id = definition.getInt("id");
            labelView.setText(definition.getString("label"));
            JSONArray jsonOptions = definition.optJSONArray("options");
            if (jsonOptions != null) {
                for (int i = 0; i < jsonOptions.length(); i++) {
                    options.add(jsonOptions.getString(i));
                }
            }
            gridView.setAdapter(new BaseAdapter() {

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
                    final CheckBox checkBox;
                    // Views that are not CheckBoxes are replaced, so only recycled checkboxes,
                    // which already carry the listener, are reused.
                    if (convertView instanceof CheckBox) {
                        checkBox = (CheckBox) convertView;
                    } else {
                        checkBox = new CheckBox(view.getContext());
                        // The listener reads the box's current text, so a recycled box reports the
                        // option it now shows rather than the one it was created for.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                String value = String.valueOf(v.getText());
                                // setChecked in getView also fires this listener; selected already
                                // matches at that point, so this test turns that call into a no-op
                                // instead of adding a duplicate or dropping a choice.
                                if (isChecked != selected.contains(value)) {
                                    if (isChecked) {
                                        selected.add(value);
                                    } else {
                                        selected.remove(value);
                                    }
                                }
                                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                    checkBox.setEnabled(!readOnly);
                    // The text is set before the checked state so that the listener fired by
                    // setChecked reads the new option, not the old one.
                    checkBox.setText(optionAt(position));
                    checkBox.setChecked(selected.contains(optionAt(position)));
                    return checkBox;
                }
            });
        }

        /**
         * Adds each value not already present; texts that match no option are kept too, though no
         * checkbox shows them.
         */
        public void setSelectedValues(JSONArray jsonArray) throws JSONException {
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                if (!selected.contains(value)) {
                    selected.add(value);
                }
            }
        }

        public String getKey() {
            return String.valueOf(id);
        }

        /**
         * The checked JSONException is rethrown unchecked because getValue declares no exceptions.
         */
        public void writeValue(JSONObject root) {
            try {
                root.put(String.valueOf(id), new JSONArray(selected));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
