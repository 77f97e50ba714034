/*
 * Builds an OfferPlanningTool from one item of a block's "contentOpt" array. The id, sort id and
 * type come from the top level, labels and text from the required "attr" object, and rows from
 * "attr.rows", each row linked back to the tool.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningToolRow;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class OfferPlanningToolParser {

    public static OfferPlanningTool parseOfferPlanningTool(JSONObject jsonOfferPlanningTool) throws JSONException{
        OfferPlanningTool offerPlanningTool = new OfferPlanningTool();
        offerPlanningTool.setId(jsonOfferPlanningTool.getInt("id"));
        // A missing "sort_id" gives 100000, as elsewhere in these parsers.
        offerPlanningTool.setSortId(jsonOfferPlanningTool.optInt("sort_id", 100000));
        offerPlanningTool.setType(jsonOfferPlanningTool.getInt("type_id"));

        // An item without an "attr" object fails with a JSONException.
        JSONObject jsonObjectAttribute = jsonOfferPlanningTool.getJSONObject("attr");
        offerPlanningTool.setLabel(jsonObjectAttribute.optString("label"));
        offerPlanningTool.setText(jsonObjectAttribute.optString("text"));
        offerPlanningTool.setLeftColumnLabel(jsonObjectAttribute.optString("left_column_label"));
        offerPlanningTool.setRightColumnLabel(jsonObjectAttribute.optString("right_column_label"));


        try{
            Collection<OfferPlanningToolRow> rows = new ArrayList<>();
            if (jsonObjectAttribute.has("rows")) {
                JSONArray jsonRows = jsonObjectAttribute.optJSONArray("rows");
                for (int j =0; j<jsonRows.length(); j++) {
                    JSONObject jsonRow = jsonRows.getJSONObject(j);
                    OfferPlanningToolRow row = new OfferPlanningToolRow();

                    row.setSortId(jsonRow.getInt("sort_id"));
                    row.setLabel(jsonRow.getString("label"));
                    // Here "explanatory" is required, unlike the row parsing in
                    // MyOfferPlanningToolContentParser, so a row lacking it aborts the whole tool.
                    row.setExplanatory(jsonRow.getString("explanatory"));
                    row.setPlaceHolder(jsonRow.optString("placeholder"));
                    row.setOfferPlanningTool(offerPlanningTool);

                    rows.add(row);
                }
            }

            // The rows are set as an empty list when "rows" is absent.
            offerPlanningTool.setRows(rows);

        } catch (NullPointerException ex){
            // A NullPointerException while building rows is rethrown as a RuntimeException
            // carrying its text.
            throw new RuntimeException("offerplanningtool is null: "+ex);
        }

        return offerPlanningTool;
    }
}
