/*
 * Maps one row of the myOfferPlanningToolRow table through ORMLite; it is the OPTRow
 * implementation belonging to a MyOfferPlanningToolContent, referenced through an indexed foreign
 * column. Its id is generated by the database, whereas the other models here take ids assigned
 * from outside. getType delegates to the parent content, and toJson uses that type to decide
 * whether the placeholder is exported.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "myOfferPlanningToolRow")
public class MyOfferPlanningToolRow extends OPTRow {

	/**
	 * generatedId = true lets the database assign the id when the row is inserted.
	 */
	@DatabaseField(generatedId = true) int id;
	@DatabaseField int sortId;
	@DatabaseField String label;
	/**
	 * Stored separately from the foreign column; toString prints the parent content's id, not this
	 * field.
	 */
	@DatabaseField int myOPTContentId;
	@DatabaseField String explanatory;
	@DatabaseField String placeHolder;

	@DatabaseField(foreign = true, columnName="myOfferPlanningToolContent_id", index = true)
	MyOfferPlanningToolContent myOfferPlanningToolContent;

	public MyOfferPlanningToolRow() {}

	public MyOfferPlanningToolRow(int id) {
		this.id = id;
	}


	@Override
   public String toString() {
	   return "[MyOfferPlanningToolRow] id="+id+", sortId="+sortId+", label="+label+", explanatory="+explanatory+", placeHolder="+placeHolder+", myOPTContentId="+myOfferPlanningToolContent.getId();
   }

	/**
	 * Writes sort_id, label and explanatory, and adds placeholder only when the parent content's
	 * type is not EDITABLE_TABLE_OPT. org.json drops a key whose value is null, so a null label,
	 * for example, is left out instead of being written as null.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("sort_id", getSortId());
		json.put("label", getLabel());
		json.put("explanatory", getExplanatory());

		if(getType() != MyOfferPlanningToolContent.EDITABLE_TABLE_OPT) {
			json.put("placeholder", getPlaceHolder());
		}

		return json;
	}
	
	public void setMyOPTContentId(int myOPTContentId) {
		this.myOPTContentId = myOPTContentId;
	}

	@Override
	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public MyOfferPlanningToolContent getMyOfferPlanningToolContent() {
		return myOfferPlanningToolContent;
	}


	public void setMyOfferPlanningToolContent(
			MyOfferPlanningToolContent myOfferPlanningToolContent) {
		this.myOfferPlanningToolContent = myOfferPlanningToolContent;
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


	/**
	 * The parameter name aside, the value goes into placeHolder.
	 */
	@Override
	public void setPlaceHolder(String columnOne) {
		this.placeHolder = columnOne;
	}


	@Override
	public int getSortId() {
		return sortId;
	}


	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	/**
	 * Requires myOfferPlanningToolContent to be set; otherwise this throws NullPointerException,
	 * and so does toJson, which calls it.
	 */
	@Override
	public int getType() {
		return myOfferPlanningToolContent.getType();
	}


}
