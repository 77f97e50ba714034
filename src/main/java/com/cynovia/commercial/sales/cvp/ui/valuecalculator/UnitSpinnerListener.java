/*
 * Spinner listener for row title drop-downs: any selection posts the controller's recalculate to
 * the activity's UI thread, so formulas are re-evaluated with the new choice; clearing the
 * selection does nothing.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator;

import android.view.View;
import android.widget.AdapterView;

final class UnitSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ValueCalculatorController controller;

    UnitSpinnerListener(ValueCalculatorController controller) {
        this.controller = controller;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.controller.activity.runOnUiThread(new Runnable() {
            public final void run() {
                UnitSpinnerListener.this.controller.recalculate();
            }
        });
    }

    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
