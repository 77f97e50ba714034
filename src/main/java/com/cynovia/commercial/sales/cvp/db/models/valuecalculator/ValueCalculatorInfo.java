/*
 * Parses a module's info block from JSON. The title is required. The optional "columns" object
 * yields one ValueCalculatorColumn for each key that appears in
 * ValueCalculatorController.COLUMN_LETTERS; any other key is dropped.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import com.cynovia.commercial.sales.cvp.ui.valuecalculator.ValueCalculatorController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorInfo {

    private String title;
    private Map<String, ValueCalculatorColumn> columns = new HashMap<>();

    public ValueCalculatorInfo(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when "title" is missing, and that exception also aborts
        // the enclosing ValueCalculatorModule constructor.
        title = jsonObject.getString("title");
        if (jsonObject.has("columns")) {
            JSONObject jsonColumns = jsonObject.getJSONObject("columns");
            for (String key : ValueCalculatorController.COLUMN_LETTERS) {
                if (jsonColumns.has(key)) {
                    columns.put(key, new ValueCalculatorColumn(key, jsonColumns.getJSONObject(key)));
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public ValueCalculatorColumn[] getColumns() {
        // Builds a new array on each call. HashMap iteration order is unspecified, so
        // ValueCalculatorColumn.sort decides the returned order.
        ValueCalculatorColumn[] res = columns.values().toArray(new ValueCalculatorColumn[0]);
        return ValueCalculatorColumn.sort(res);
    }
}
