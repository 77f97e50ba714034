/*
 * Stores one row of an offer planning tool, linked to its parent through the
 * offer_planning_tool_id column, and serializes that row for the parent's toJson.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "offerPlanningToolRow")
public class OfferPlanningToolRow extends OPTRow {
	/**
	 * The database generates this id on insert, unlike the parent's id, which the caller assigns.
	 */
	@DatabaseField(generatedId = true) int id;
	
	@DatabaseField(foreign = true, columnName = "offer_planning_tool_id", index = true) OfferPlanningTool offerPlanningTool;
	
	@DatabaseField int sortId;
	
	@DatabaseField String label;
	
	@DatabaseField String explanatory;
	
	@DatabaseField String placeHolder;
	
	public OfferPlanningToolRow() {
		
	}
	
	public OfferPlanningToolRow(int id) {
		this.id = id;
	}
	
	@Override
	public String toString() {
		return "[OfferPlanningToolRow] id=" + id + ", label=" + label + ", explanatory="
				+ explanatory + ", placeHolder=" + placeHolder;
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject rootObject = new JSONObject();
		rootObject.put("sort_id", getSortId());
		rootObject.put("label", getLabel());
		rootObject.put("explanatory", getExplanatory());
		
		// For editable tables the stored placeholder is left out, because the parent's toJson
		// sends the typed values in its value list instead; every other type includes it.
		if (getType() != OfferPlanningTool.EDITABLE_TABLE_OPT)
			rootObject.put("placeholder", getPlaceHolder());
		
		return rootObject;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public OfferPlanningTool getOfferPlanningTool() {
		return offerPlanningTool;
	}
	
	public void setOfferPlanningTool(OfferPlanningTool offerPlanningTool) {
		this.offerPlanningTool = offerPlanningTool;
	}
	
	@Override
	public int getType() {
		// The type is read from the parent tool, so offerPlanningTool must be set before getType
		// or toJson is called.
		return offerPlanningTool.getType();
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public String getExplanatory() {
		return explanatory;
	}
	
	public void setExplanatory(String explanatory) {
		this.explanatory = explanatory;
	}
	
	@Override
	public String getPlaceHolder() {
		return placeHolder;
	}
	
	@Override
	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}
	
	@Override
	public int getSortId() {
		return sortId;
	}
	
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}
}
