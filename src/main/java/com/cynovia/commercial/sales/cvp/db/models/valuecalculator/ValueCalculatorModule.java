/*
 * Builds one module of a value calculator from its JSON object. The id, title and rows are
 * required; the annotation, labels, info block and totals are optional. Rows are parsed in array
 * order into ValueCalculatorRow instances, and the info and totals sections are handed to
 * ValueCalculatorInfo and ValueCalculatorTotals. The parsed fields are final and exposed through
 * getters, and the has* methods tell callers whether an optional section has anything to show. Any
 * missing required key raises JSONException out of the constructor.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.ui.valuecalculator.ValueCalculatorController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorModule {

    public final ValueCalculator valueCalculator;
    /**
     * Zero-based position supplied by the caller; getNumber reports it one-based, so index 0 shows
     * as module 1.
     */
    public final int index;
    public final  int id;
    public final  String title;
    public final  String annotation;
    public final ValueCalculatorRow[] valueCalculatorRows;
    public final ValueCalculatorInfo info;
    /**
     * Keyed by the column letters from ValueCalculatorController.COLUMN_LETTERS plus an optional
     * "title" entry; only keys present in the JSON are stored.
     */
    public final  Map<String, String> labels = new HashMap<>();
    public final  ValueCalculatorTotals totals;

    public ValueCalculatorModule(ValueCalculator valueCalculator, int index, JSONObject jsonRow) throws JSONException {
        this.valueCalculator = valueCalculator;
        this.index = index;

        Log.d("tom", "Annotation json " + jsonRow);

        id = jsonRow.getInt("id");
        title = jsonRow.getString("title");
        // optString yields an empty string rather than null when "annotation" is absent.
        annotation = jsonRow.optString("annotation");
        JSONObject jsonLabels = jsonRow.optJSONObject("labels");
        if (jsonLabels != null) {
            for (String key : ValueCalculatorController.COLUMN_LETTERS) {
                if(jsonLabels.has(key))
                    labels.put(key, jsonLabels.getString(key));
            }

            // the title label may be given alongside the column labels
            if(jsonLabels.has("title")) {
                labels.put("title", jsonLabels.getString("title"));
            }
        }

        JSONArray jsonRows = jsonRow.getJSONArray("rows");
        Collection<ValueCalculatorRow> rows = new ArrayList<>();
        for(int i = 0; i < jsonRows.length(); i++) {
            JSONObject rowJson = jsonRows.getJSONObject(i);
            ValueCalculatorRow row = new ValueCalculatorRow(rowJson);

            rows.add(row);
        }
        this.valueCalculatorRows = rows.toArray(new ValueCalculatorRow[0]);

        if (jsonRow.has("info")) {
            JSONObject jsonInfo = jsonRow.getJSONObject("info");
            info = new ValueCalculatorInfo(jsonInfo);
        } else {
            info = null;
        }

        // Totals are built only when a "totals" object exists and itself contains "columns";
        // otherwise totals stays null, which hasTotals checks.
        if(jsonRow.has("totals") && jsonRow.getJSONObject("totals").has("columns")) {
            JSONObject jsonTotals = jsonRow.getJSONObject("totals").getJSONObject("columns");
            totals = new ValueCalculatorTotals(jsonTotals);
        } else {
            totals = null;
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "[ValueCalculatorModule id="+ id + " title="+ title +"]";
    }

    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return index + 1;
    }

    public String getTitle() {
        return title;
    }

    public String getAnnotation() {
        return annotation;
    }

    public ValueCalculatorInfo getInfo() {
        return info;
    }

    public String getLabel(String key) {
        return labels.get(key);
    }

    /**
     * True when any label was stored, even if the only one is "title".
     */
    public boolean hasHeaders() {
        return !labels.isEmpty();
    }

    public boolean hasHeader(String key) {
        String label = getLabel(key);
        return label != null && label.length() > 0;
    }

    public ValueCalculatorRow[] getRows() {
        return valueCalculatorRows;
    }

    public ValueCalculatorTotals getTotals() {
        return totals;
    }

    /**
     * Also false when a totals object exists but none of its keys matched a column letter, leaving
     * getColumns empty.
     */
    public boolean hasTotals() {
        return totals != null && totals.getColumns().length > 0;
    }

    public boolean hasInfo() {
        return info != null && info.getColumns().length > 0;
    }

    /**
     * position is a zero-based index into the rows array; any value outside 0 to length minus 1
     * throws ArrayIndexOutOfBoundsException.
     */
    public ValueCalculatorRow getRowByNumber(int position) {
        return valueCalculatorRows[position];
    }
}
