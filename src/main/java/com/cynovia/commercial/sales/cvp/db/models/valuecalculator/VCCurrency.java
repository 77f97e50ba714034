/*
 * Maps a currency row with unit, label and symbol. Equality and hash code use only unit, so two
 * rows with the same unit but different labels or symbols are equal, and unit must be non-null
 * before either is called.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "currency")
public class VCCurrency {

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    private String unit;
    @DatabaseField
    private String label;
    @DatabaseField
    private String symbol;

    /**
     * No-argument constructor for ORMLite to instantiate rows it reads.
     */
    VCCurrency() {
    }

    public VCCurrency(String unit, String label, String symbol) {
        this.unit = unit;
        this.label = label;
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "[VCCurrency unit=" + unit + ", label=" + label + ", symbol=" + symbol + "]";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VCCurrency && ((VCCurrency) obj).unit.equals(unit);
    }

    @Override
    public int hashCode() {
        return unit.hashCode();
    }

    public String getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }

    public String getSymbol() {
        return symbol;
    }
}
