/*
 * Defines the abstract contract for one row of an OPT section, which MyOfferPlanningToolRow
 * implements. setPlaceHolder is its only setter, and toJson builds the row's export object.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OPTRow {

	public abstract int getId();

	public abstract int getSortId();

	public abstract int getType();

	public abstract String getLabel();

	public abstract String getExplanatory();

	public abstract String getPlaceHolder();

	public abstract void setPlaceHolder(String placeHolder);

	public abstract JSONObject toJson() throws JSONException;

}
