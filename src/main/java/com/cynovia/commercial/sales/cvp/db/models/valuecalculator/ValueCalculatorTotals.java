/*
 * Holds a module's totals: one ValueCalculatorColumn for each column letter present in the given
 * "columns" JSON object, returned sorted by ValueCalculatorColumn.sort.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import com.cynovia.commercial.sales.cvp.ui.valuecalculator.ValueCalculatorController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValueCalculatorTotals {

    private final Map<String, ValueCalculatorColumn> columns = new HashMap<>();

    public ValueCalculatorTotals(JSONObject jsonColumns) throws JSONException {
        for (String key : ValueCalculatorController.COLUMN_LETTERS) {
            if(jsonColumns.has(key))
                columns.put(key, new ValueCalculatorColumn(key, jsonColumns.getJSONObject(key)));
        }
    }

    public final ValueCalculatorColumn[] getColumns() {
        // A new array per call; an empty map yields an empty array, which
        // ValueCalculatorModule.hasTotals reads as no totals.
        ValueCalculatorColumn[] res = columns.values().toArray(new ValueCalculatorColumn[0]);
        return ValueCalculatorColumn.sort(res);
    }
}
