/*
 * Parses one row of a value calculator module and formats its unit label. The JSON title is either
 * plain text or an object describing a dropdown with options and a selected index. The columns
 * object becomes ValueCalculatorColumn entries keyed by column letter, and the unit, VAT, exchange
 * rate and fuel fields are kept as strings. getUnit and getODIUnit each build their text from up
 * to two labels, from their own private helper, as "first/second", or return customUnit instead.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import android.text.TextUtils;

import com.cynovia.commercial.sales.cvp.ui.valuecalculator.ValueCalculatorController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorRow {

    public final  int id;
    public final int index;
    public final String title;
    /**
     * Set only for a dropdown title; for a plain-text title it keeps the int default 0, so check
     * titleDropDown before relying on it.
     */
    public int selectedTitleIndex;
    public final  Map<String, ValueCalculatorColumn> columns = new HashMap<>();
    public final String unit1;
    public final String unit2;
    /**
     * Null when the JSON value was "0" (see correctDefaultUnit), which the label helpers treat
     * like an absent default.
     */
    public final String defaultUnit1;
    public final String defaultUnit2;
    public final String customUnit;
    public final String vat;
    public final String exchangeRate;
    public final String fuelSave;
    // If we have no selected title index, It is not Dropdown.
    public final List<String> titleDropDown = new ArrayList<>();

    public ValueCalculatorRow(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        index = jsonObject.getInt("index_number");
        // If it is a string, just set it as title.  Else, it is a JSONObject and set the index to selected title index.
        Object objectTitle = jsonObject.get("title");
        if (objectTitle instanceof JSONObject) {
            // A dropdown row has no plain title, so getTitle returns null for it; the options fill
            // titleDropDown in array order.
            title = null;
            selectedTitleIndex = ((JSONObject) objectTitle).getInt("selectedIndex");
            JSONArray dropDownOptions = ((JSONObject) objectTitle).getJSONArray("options");
            for (int j = 0; j < dropDownOptions.length(); j++) {
                titleDropDown.add(dropDownOptions.getString(j));
            }
        } else {
            // A missing "title" never reaches here because get above throws first; optString reads
            // the value back as a string.
            title = jsonObject.optString("title", "");
        }
        JSONObject jsonColumns = jsonObject.getJSONObject("columns");
        // Column keys outside COLUMN_LETTERS are ignored.
        for (String key : ValueCalculatorController.COLUMN_LETTERS) {
            if(jsonColumns.has(key))
                columns.put(key, new ValueCalculatorColumn(key, jsonColumns.getJSONObject(key)));
        }

        unit1 = jsonObject.optString("unit_1");
        unit2 = jsonObject.optString("unit_2");
        defaultUnit1 = correctDefaultUnit(jsonObject.optString("default_unit_1"));
        defaultUnit2 = correctDefaultUnit(jsonObject.optString("default_unit_2"));
        customUnit = jsonObject.optString("custom_unit");
        vat = jsonObject.optString("vat");
        exchangeRate = jsonObject.optString("exchange_rate");
        fuelSave = jsonObject.optString("fuel_save");
    }

    public String getVat() { return vat; }

    public String getExchangeRate() { return exchangeRate; }

    public String getFuelSave() { return fuelSave; }

    @Override
    public String toString() {
        return "[ValueCalculatorRow id="+ id + " title="+ title +"]";
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit(VCCurrency ccyRate, VCUnit.Type defaultUnidad, boolean isLocalRate) {
        String result;
        // customUnit is used only when it is non-empty and neither unit is "currency" (compared
        // case-sensitively here, though getUnitLabel ignores case). Example: unit1 "currency",
        // defaultUnit1 "EUR", isLocalRate false and an empty unit2 give "EUR". A non-empty second
        // label is appended after "/".
        if (TextUtils.isEmpty(customUnit) || "currency".equals(unit1) || "currency".equals(unit2)) {
            String unit1res = getUnitLabel(unit1, defaultUnit1, ccyRate, defaultUnidad, isLocalRate);
            String unit2res = getUnitLabel(unit2, defaultUnit2, ccyRate, defaultUnidad, isLocalRate);
            // Without a first label the result is empty even when a second label exists.
            if (TextUtils.isEmpty(unit1res)){
                result = "";
            } else {
                result = TextUtils.isEmpty(unit2res) ? unit1res : unit1res + "/" + unit2res;
            }
        } else {
            result = customUnit;
        }

        return result;
    }

    public String getODIUnit(VCCurrency ccyRateCWT, VCUnit.ODIVolume defaultODIUnidad,VCUnit.ODIDistanceTime defaultODIDisTimeUnit, boolean isLocalRate) {
        String result;
        // Same selection and joining rule as getUnit, with labels from getODIUnitLabel.
        if (TextUtils.isEmpty(customUnit) || "currency".equals(unit1) || "currency".equals(unit2)) {
            String unit1res = getODIUnitLabel(unit1, defaultUnit1, ccyRateCWT, defaultODIUnidad, defaultODIDisTimeUnit, isLocalRate);
            String unit2res = getODIUnitLabel(unit2, defaultUnit2, ccyRateCWT, defaultODIUnidad, defaultODIDisTimeUnit, isLocalRate);

            if (TextUtils.isEmpty(unit1res)){
                result = "";
            } else {
                result = TextUtils.isEmpty(unit2res) ? unit1res : unit1res + "/" + unit2res;
            }
        } else {
            result = customUnit;
        }

        return result;
    }

    public List<String> getTitleDropDown() {
        return titleDropDown;
    }

    private String getUnitLabel(String unit, String defaultUnit, VCCurrency ccyRate, VCUnit.Type defaultUnidad, boolean isLocalRate) {
        String result = null;
        // A label needs both a unit kind and a default unit; otherwise null is returned, which the
        // callers treat as no label.
        if (unit != null && unit.length() != 0 && !TextUtils.isEmpty(defaultUnit)) {
            if (unit.equalsIgnoreCase("currency")) {
                // ccyRate is dereferenced only for a currency unit with isLocalRate set; a
                // currency unit with isLocalRate false uses defaultUnit as the label.
                if (isLocalRate) result = ccyRate.getSymbol();
                else result = defaultUnit;
            } else {
                // Every non-currency unit kind is passed through the supplied VCUnit.Type
                // conversion of defaultUnit.
                result = defaultUnidad.convert(defaultUnit);
            }
        }

        return result;
    }

    private String getODIUnitLabel(String unit, String defaultUnit, VCCurrency ccyRateCWT, VCUnit.ODIVolume defaultODIUnidad, VCUnit.ODIDistanceTime defaultODIDisTimeUnit, boolean isLocalRate) {
        String result = null;
        if (unit != null && unit.length() != 0 && !TextUtils.isEmpty(defaultUnit)) {
            if (unit.equalsIgnoreCase("currency")) {
                if (isLocalRate) result = ccyRateCWT.getSymbol();
                else result = defaultUnit;
            } else {
                // Only the unit kind "custom_distance_time_odi", in any case, takes the
                // distance/time label; every other non-currency kind takes the volume label.
                // Neither uses defaultUnit beyond requiring it to be non-empty.
                if (unit.equalsIgnoreCase("custom_distance_time_odi")) result = defaultODIDisTimeUnit.getLabel();
                else result = defaultODIUnidad.getLabel();
            }
        }

        return result;
    }

    public ValueCalculatorColumn getColumn(String key) {
        return columns.get(key);
    }

    public ValueCalculatorColumn[] getColumns() {
        Collection<ValueCalculatorColumn> val = columns.values();
        // Returns a fresh array each call, ordered by ValueCalculatorColumn.sort because map
        // iteration order is unspecified.
        ValueCalculatorColumn[] res = val.toArray(new ValueCalculatorColumn[val.size()]);
        return ValueCalculatorColumn.sort(res);
    }

    private String correctDefaultUnit(String defaultUnit) {
        // Maps the placeholder "0" to null; any other value, including the empty string from
        // optString, passes through unchanged.
        return "0".equals(defaultUnit) ? null : defaultUnit;
    }
}
