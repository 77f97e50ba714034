/*
 * Holds one column of a value calculator module, built from a key and a JSON object with its value
 * text, name, visibility and read-only flag. getValueAsDouble parses the text through
 * NumberFormatter, and the static sort orders an array of columns by key without regard to case.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import android.text.TextUtils;

import com.cynovia.commercial.sales.cvp.util.NumberFormatter;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueCalculatorColumn {

    private String key;
    private String value;
    private String name;
    private boolean visible;
    private boolean readOnly;

    public ValueCalculatorColumn(String key, JSONObject jsonObject)
            throws JSONException {
        this.key = key;
        // optString yields "" when the key is absent, so a missing or empty value falls back to
        // "0"; for example {"value":""} stores "0" and parses as a number.
        String value = jsonObject.optString("value");

        if (TextUtils.isEmpty(value)) {
            value = "0";
        }

        this.value = value;
        // A missing "readonly" means editable, and a missing "visible" means shown.
        this.readOnly = jsonObject.optBoolean("readonly");
        this.visible = jsonObject.optBoolean("visible", true);
        this.name = jsonObject.optString("name");
    }

    @Override
    public String toString() {
        return "[ValueCalculatorColumn key=" + key + ", value=" + value + ", readOnly=" + readOnly + "]";
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public double getValueAsDouble() {
        return NumberFormatter.parseNumber(value);
    }

    public boolean isVisible() {
        return visible;
    }

    public static ValueCalculatorColumn[] sort(
            ValueCalculatorColumn[] valueCalculatorColumns) {
        // Sorts the given array in place and returns the same array; the comparison is
        // lexicographic, so "col10" sorts before "col2".
        Arrays.sort(valueCalculatorColumns,
                new Comparator<ValueCalculatorColumn>() {
                    @Override
                    public int compare(ValueCalculatorColumn lhs,
                                       ValueCalculatorColumn rhs) {
                        return lhs.getKey().compareToIgnoreCase(rhs.getKey());
                    }

                });

        return valueCalculatorColumns;
    }

    public String getName() {
        return name;
    }

}
