/*
 * Contract for a cell view exposing its selected index and editable text.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

public interface CellView {

    int getSelectedIndex();

    String getTextCell();

    void setTextCell(String text);
}
