/*
 * Defines the abstract contract for an OPT section: identity, sort order, type, labels, text and
 * its OPTRow rows. toJson takes EditText widgets keyed first by an int and then by row, so the
 * exported values can come from on-screen input.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import android.widget.EditText;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OPT {
	
	public abstract int getId();
	
	public abstract int getSortId();

	public abstract int getType();

	public abstract String getLabel();

	public abstract String getText();

	public abstract String getLeftColumnLabel();

	public abstract String getRightColumnLabel();

	public abstract OPTRow[] getRows();

	public abstract JSONObject toJson(Map<Integer, Map<OPTRow, EditText>> editTexts) throws JSONException;

}
