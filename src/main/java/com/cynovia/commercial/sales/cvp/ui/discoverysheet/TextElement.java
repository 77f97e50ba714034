/*
 * Single-line labelled text input with a placeholder and a unit caption, all read from the
 * element's attributes; the value is the typed text as a string.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.ui.views.MGEditText;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextElement extends DiscoverySheetComponent {

    private MGTextView labelView;
    private MGTextView unitView;
    private MGEditText editText;

    @Override
    public Object getValue() {
        // String.valueOf turns the editable into plain text, giving an empty string when nothing
        // is typed.
        return String.valueOf(editText.getText());
    }

    public TextElement(Context context, DiscoverySheetElement definition) throws JSONException {
        super(definition);
        view = LayoutInflater.from(context).inflate(R.layout.ds_element_text, null);
        labelView = (MGTextView) view.findViewById(R.id.labelTextView);
        unitView = (MGTextView) view.findViewById(R.id.unitTextView);
        editText = (MGEditText) view.findViewById(R.id.editText);
        JSONObject attributes = definition.getAttributeJsonObject();
        // label, placeholder and unit are all required: getString throws JSONException when any of
        // them is missing, which aborts the constructor.
        labelView.setText(attributes.getString("label"));
        editText.setHint(attributes.getString("placeholder"));
        unitView.setText(attributes.getString("unit"));
    }

    @Override
    public void setValue(Object value) throws JSONException {
        editText.setText((String) value);
    }

    @Override
    public void setReadOnly() {
        // Disabling keeps the text, so getValue still returns it.
        editText.setEnabled(false);
    }
}
