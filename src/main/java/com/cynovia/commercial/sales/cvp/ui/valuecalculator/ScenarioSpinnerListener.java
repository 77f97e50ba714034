/*
 * Spinner listener for the scenario choice in the ODI summary. Selecting position p stores p as
 * the controller's selectedScenario, which saveState and loadFolder persist. It then shows cells
 * A1 to D1 of module p + 5: the first two as currency amounts, the last two followed by " lbs".
 * Clearing the selection changes nothing.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.widget.AdapterView;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.NumberFormatter;

final class ScenarioSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ValueCalculatorController controller;
    final MGTextView detailOne;
    final MGTextView detailTwo;
    final MGTextView detailThree;
    final MGTextView detailFour;

    ScenarioSpinnerListener(ValueCalculatorController controller, MGTextView detailOne, MGTextView detailTwo, MGTextView detailThree, MGTextView detailFour) {
        this.controller = controller;
        this.detailOne = detailOne;
        this.detailTwo = detailTwo;
        this.detailThree = detailThree;
        this.detailFour = detailFour;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.controller.selectedScenario = position;

        // Position 0 reads "Module5!A1" through "Module5!D1" and position 2 reads Module7. A cell
        // missing from the controller's values comes back as NaN.
        double value1 = this.controller.getCellValue("Module" + (position + 5) + "!A1");
        double value2 = this.controller.getCellValue("Module" + (position + 5) + "!B1");
        double value3 = this.controller.getCellValue("Module" + (position + 5) + "!C1");
        double value4 = this.controller.getCellValue("Module" + (position + 5) + "!D1");

        this.detailOne.setText(this.controller.currency.getSymbol() + " " + NumberFormatter.format(value1));
        this.detailTwo.setText(this.controller.currency.getSymbol() + " " + NumberFormatter.format(value2));
        this.detailThree.setText(NumberFormatter.format(value3) + " lbs");
        this.detailFour.setText(NumberFormatter.format(value4) + " lbs");
    }

    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
