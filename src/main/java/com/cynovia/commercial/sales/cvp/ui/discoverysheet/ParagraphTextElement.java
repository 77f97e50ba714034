/*
 * Multi-line text field with a label taken from the element's attributes; its value is the field's
 * current text as a string.
 */
package com.cynovia.commercial.sales.cvp.ui.discoverysheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParagraphTextElement extends DiscoverySheetComponent {

    private TextView labelView;
    private EditText inputView;

    @Override
    public Object getValue() {
        return String.valueOf(inputView.getText());
    }

    public ParagraphTextElement(Context context, DiscoverySheetElement definition) throws JSONException {
        super(definition);
        view = LayoutInflater.from(context).inflate(R.layout.ds_element_paragraphtext, null);
        labelView = (TextView) view.findViewById(R.id.labelTextView);
        inputView = (EditText) view.findViewById(R.id.editText);
        JSONObject attributes = definition.getAttributeJsonObject();
        labelView.setText(attributes.getString("label"));
        // rows sets the visible line count only when present and non-empty; a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (attributes.has("rows") && attributes.getString("rows").length() != 0) {
            inputView.setLines(Integer.parseInt(attributes.getString("rows")));
        }
    }

    @Override
    public void setValue(Object value) throws JSONException {
        // Expects a String; any other type fails the cast.
        inputView.setText((String) value);
    }

    @Override
    public void setReadOnly() {
        // Read-only only disables the input; the text stays, and getValue still returns it.
        inputView.setEnabled(false);
    }
}
