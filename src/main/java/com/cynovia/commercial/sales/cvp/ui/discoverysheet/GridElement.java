/*
 * Builds a labelled table of text cells from the element's JSON attributes and keeps the text of
 * its editable cells as the element's value. The constructor inflates the layout, and buildGrid
 * flattens the row arrays into the cells list, which an adapter renders as a grid with one
 * EditText per cell. Typed text reaches the values map through a TextWatcher that reads the target
 * cell from the EditText's tag. getValue and setValue read and write that map in cell order,
 * skipping locked cells. setValue and setReadOnly both refresh the adapter so the grid redraws
 * from the map and the read-only flag.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.ui.views.MGNoneScrollableGridView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GridElement extends DiscoverySheetComponent {

    /**
     * All cells in row-major order; rows are flattened here, so the on-screen layout comes only
     * from the column count.
     */
    private List<Cell> cells = new ArrayList<Cell>();
    /**
     * Current text of editable cells, keyed by the Cell object itself (Cell has no equals or
     * hashCode, so keys match by identity); filled on first display or by setValue.
     */
    private Map<Cell, String> values = new HashMap<Cell, String>();
    private TextView labelView;
    private MGNoneScrollableGridView gridView;
    /**
     * Set once by setReadOnly; getView checks it after choosing the enabled state, so it overrides
     * editability.
     */
    private boolean readOnly;

    public GridElement(Context context, DiscoverySheetElement definition) throws JSONException {
        super(definition);
        view = LayoutInflater.from(context).inflate(R.layout.ds_element_grid, null);
        labelView = (TextView) view.findViewById(R.id.labelTextView);
        gridView = (MGNoneScrollableGridView) view.findViewById(R.id.gridView);
        buildGrid(definition.getAttributeJsonObject());
    }

    private void buildGrid(JSONObject attributes) throws JSONException {
        final LayoutInflater inflater = LayoutInflater.from(gridView.getContext());
        labelView.setText(attributes.getString("label"));
        // cols arrives as a string and defaults to "0" when absent; it also drives the padding
        // arithmetic in getView.
        final int cols = Integer.parseInt(attributes.optString("cols", "0"));
        gridView.setNumColumns(cols);
        // Each entry of "cells" is a row array of cell objects; a missing array leaves the grid
        // empty, and a row that is not an array makes getJSONArray throw out of the constructor.
        JSONArray grid = attributes.optJSONArray("cells");
        if (grid != null) {
            for (int i = 0; i < grid.length(); i++) {
                JSONArray row = grid.getJSONArray(i);
                for (int j = 0; j < row.length(); j++) {
                    cells.add(new Cell(row.getJSONObject(j)));
                }
            }
        }
        gridView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return cells.size();
            }

            @Override
            public Object getItem(int position) {
                return cellAt(position);
            }

            private Cell cellAt(int position) {
                return cells.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CellHolder holder;
                View ret;
                if (convertView == null) {
                    ret = inflater.inflate(R.layout.ds_element_grid_item, null);
                    holder = new CellHolder(ret);
                    ret.setTag(holder);
                } else {
                    holder = (CellHolder) (ret = convertView).getTag();
                }
                Cell cell = cellAt(position);
                // A reused view's tag still names the cell it showed before, so it is cleared
                // before the text is set, or the watcher would store this text under that cell.
                holder.editText.setTag(null);
                if (cell.isEditable()) {
                    // The first display of an editable cell seeds its value with the label, so the
                    // label acts as default text; once a value is stored, it wins over the label.
                    if (!values.containsKey(cell)) {
                        values.put(cell, cell.getLabel());
                    }
                    holder.editText.setEnabled(true);
                    holder.editText.setText(values.get(cell));
                    // The tag is set only after setText, so the watcher fired by that setText sees
                    // a null tag and writes nothing back; locked cells keep a null tag and never
                    // record edits.
                    holder.editText.setTag(cell);
                } else {
                    holder.editText.setEnabled(false);
                    holder.editText.setText(cell.getLabel());
                }

                if (readOnly) {
                    holder.editText.setEnabled(false);
                }

                // The root takes the border color and the edit text the fill color, so the padding
                // set below is where the border shows; left and top are always 1, right and bottom
                // only at the edges, so neighbours share one line. With 7 cells and 3 columns,
                // right padding goes to positions 2 and 5 ((position + 1) % 3 == 0) and bottom
                // padding to positions at or above (7 + 2) / 3 * 3 - 3 = 6, which is only the last
                // row.
                holder.editText.setTextColor(cell.getTextColor());
                holder.root.setBackgroundColor(cell.getBorderColor());
                holder.editText.setBackgroundColor(cell.getBgColor());
                // Right padding only on the last column, bottom padding only on the last row
                ret.setPadding(1, 1, (position + 1) % cols == 0 ? 1 : 0, position >= ((getCount() + cols - 1) / cols * cols - cols) ? 1 : 0);
                return ret;
            }
        });
    }

    @Override
    public Object getValue() {
        // Returns one array entry per editable cell, in grid order; locked cells are skipped, so
        // the indexes match the ones setValue consumes.
        JSONArray ret = new JSONArray();
        for (Cell cell : cells) {
            if (cell.isEditable()) {
                ret.put(values.get(cell));
            }
        }
        return ret;
    }

    @Override
    public void setValue(Object value) throws JSONException {
        // The local values shadows the field, hence this.values below. Entries go in order to
        // editable cells only: with cells [locked, editable, editable] and input ["a"], the second
        // cell gets "a" and the third keeps its current text.
        JSONArray values = (JSONArray) value;
        int index = 0;
        for (Cell cell : cells) {
            if (cell.isEditable() && values.length() > index) {
                this.values.put(cell, values.getString(index++));
            }
        }
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setReadOnly() {
        readOnly = true;
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Fixed description of one cell, read from its JSON object.
     */
    public final class Cell {

        private String label;
        private int bgColor;
        private int borderColor;
        private int textColor;
        private boolean locked;

        /**
         * label is required and its absence throws. Each color falls back (white fill, black
         * border and text) when it is missing or cannot be parsed, because any exception from
         * getString or parseColor is caught. A cell is locked only when "locked" is exactly 1.
         */
        public Cell(JSONObject definition) throws JSONException {
            this.label = definition.getString("label");
            try {
                this.bgColor = Color.parseColor(definition.getString("bgColor"));
            } catch (Exception e) {
                this.bgColor = Color.WHITE;
            }

            try {
                this.borderColor = Color.parseColor(definition.getString("borderColor"));
            } catch (Exception e) {
                this.borderColor = Color.BLACK;
            }
            System.out.println(definition);
            try {
                this.textColor = Color.parseColor(definition.getString("textColor"));
            } catch (Exception e) {
                this.textColor = Color.BLACK;
            }
            this.locked = definition.optInt("locked", 0) == 1;
        }

        public int getBgColor() {
            return bgColor;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public String getLabel() {
            return label;
        }

        public boolean isEditable() {
            return !locked;
        }

        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * Holds the views of one inflated grid item; created once per new view and found again through
     * the view's tag.
     */
    private final class CellHolder {

        EditText editText;
        View root;

        public CellHolder(View ret) {
            root = ret;
            editText = (EditText) ret.findViewById(R.id.textViewGrid);
            // One watcher is attached per inflated item and never removed, so after reuse it
            // writes into whichever cell the EditText's tag names at that moment.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (editText.getTag() != null) {
                        values.put((Cell) editText.getTag(), String.valueOf(s));
                    }
                }
            });
        }
    }
}
