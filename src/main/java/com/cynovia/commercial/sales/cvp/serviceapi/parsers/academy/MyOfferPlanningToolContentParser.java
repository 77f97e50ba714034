/*
 * Builds one content entry of a personal offer planning tool. The sort id and type come from the
 * top level, labels and text from the required "attr" object, then rows from "attr.rows" and
 * values from the top-level "value" array, each linked back to the entry.
 * MyOfferPlanningToolParser calls it once per item of its "content" array.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.MyOPTValue;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolRow;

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
public final class MyOfferPlanningToolContentParser {

    public static MyOfferPlanningToolContent parseMyOfferPlanningToolContent(JSONObject jsonData) throws JSONException{
        MyOfferPlanningToolContent dataContent = new MyOfferPlanningToolContent();

        // A missing "sort_id" gives 100000; "type_id" is required.
        dataContent.setSortId(jsonData.optInt("sort_id",100000));
        dataContent.setType(jsonData.getInt("type_id"));

        // Without an "attr" object the entry fails with a JSONException before any rows are read.
        JSONObject jsonObjectAttribute = jsonData.getJSONObject("attr");
        dataContent.setLabel(jsonObjectAttribute.optString("label"));
        dataContent.setText(jsonObjectAttribute.optString("text"));
        dataContent.setLeftColumnLabel(jsonObjectAttribute.optString("left_column_label"));
        dataContent.setRightColumnLabel(jsonObjectAttribute.optString("right_column_label"));


        try{
            Collection<MyOfferPlanningToolRow> rows = new ArrayList<>();
            if (jsonObjectAttribute.has("rows")) {
                JSONArray jsonRows = jsonObjectAttribute.optJSONArray("rows");
                for (int j =0; j<jsonRows.length(); j++) {
                    JSONObject jsonRow = jsonRows.getJSONObject(j);
                    MyOfferPlanningToolRow row = new MyOfferPlanningToolRow();

                    // Row "sort_id" and "label" are required, while "explanatory" and
                    // "placeholder" fall back to empty strings.
                    row.setSortId(jsonRow.getInt("sort_id"));
                    row.setLabel(jsonRow.getString("label"));
                    row.setExplanatory(jsonRow.optString("explanatory"));
                    row.setPlaceHolder(jsonRow.optString("placeholder"));
                    row.setMyOfferPlanningToolContent(dataContent);

                    rows.add(row);
                }
            }

            // Rows and values are each set as a list, which is empty when their key is absent.
            dataContent.setRows(rows);

        } catch (NullPointerException ex){
            throw new RuntimeException("myofferplanningtoolcontent is null: "+ex);
        }

        try{
            //VALUE
            Collection<MyOPTValue> values = new ArrayList<>();
            if (jsonData.has("value")) {
                JSONArray jsonValues = jsonData.optJSONArray("value");

                // The null check lets "value" hold something other than an array, such as JSON
                // null, and leaves values empty instead of failing.
                if (jsonValues != null) {
                    for (int k =0; k<jsonValues.length(); k++) {
                        JSONObject jsonValue = jsonValues.getJSONObject(k);
                        MyOPTValue value = new MyOPTValue();

                        // Each value needs "sort_id"; only its placeholder is read besides that,
                        // so other keys on the value object are ignored.
                        value.setSortId(jsonValue.getInt("sort_id"));
                        value.setPlaceHolder(jsonValue.optString("placeholder"));
                        value.setMyOfferPlanningToolContent(dataContent);

                        values.add(value);
                    }
                }
            }

            dataContent.setValues(values);

        } catch (NullPointerException ex){
            // NullPointerExceptions in either section are rethrown as RuntimeExceptions carrying
            // their text.
            throw new RuntimeException("myofferplanningtoolcontent is null: "+ex);
        }

        return dataContent;
    }
}
