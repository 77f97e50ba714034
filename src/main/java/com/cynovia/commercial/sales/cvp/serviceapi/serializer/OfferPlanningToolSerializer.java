/*
 * Serializes one offer planning tool content block into the JSON sent to the server, combining
 * stored content with values a user typed into on-screen EditText fields. The type id decides the
 * layout: type 1 carries text, other types carry column labels and rows, and type 3 also carries
 * the current field values. Both attr and value are embedded as JSON text strings, not nested
 * objects.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.serializer;

import android.widget.EditText;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolRow;
import com.cynovia.commercial.sales.cvp.db.models.academy.OPTRow;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON object for a MyOfferPlanningToolContent entity.
 */
public final class OfferPlanningToolSerializer {
    public static JSONObject toJson(MyOfferPlanningToolContent myOPTContent,
                                    Map<Integer, Map<OPTRow, EditText>> edittextMap) throws JSONException {

        JSONObject jsOptEntity = new JSONObject();

        jsOptEntity.put("sort_id", myOPTContent.getSortId());
        jsOptEntity.put("type_id", myOPTContent.getType());

        JSONObject jsAttr = new JSONObject();

        //only type=1 has a text
        if (myOPTContent.getType() == 1) {
            jsAttr.put("text", myOPTContent.getText());
        }

        jsAttr.put("label", myOPTContent.getLabel());

        //type=1 doesn't have left label , right label and left rows and right rows value
        if (myOPTContent.getType() != 1) {
            jsAttr.put("left_column_label", myOPTContent.getLeftColumnLabel());
            jsAttr.put("right_column_label", myOPTContent.getRightColumnLabel());
            JSONArray jsrows = new JSONArray();
            //insert JSONObject
            for (MyOfferPlanningToolRow optRow : myOPTContent.getRows()) {
                jsrows.put(optRow.toJson());
            }
            jsAttr.put("rows", jsrows);
        }

        // attr is turned into a string first, so a receiver must parse that string again to read
        // label or rows.
        jsOptEntity.put("attr", JSONObjectInstrumentation.toString(jsAttr));

        try {
            //add mydata info
            if (myOPTContent.getType() == 3) {

                // The map is keyed by content id, then by row, and the loop follows the inner
                // map's own iteration order. A missing entry for this id gives null here, and the
                // resulting exception is caught below.
                Map<OPTRow, EditText> editTextsArrayList = edittextMap.get(myOPTContent.getId());

                JSONArray jsvalue = new JSONArray();
                Iterator<Map.Entry<OPTRow, EditText>> ite =
                        editTextsArrayList.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<OPTRow, EditText> entry = ite.next();

                    JSONObject row = new JSONObject();
                    row.put("sort_id", entry.getKey().getSortId());
                    // placeholder holds the text currently in the field, read at serialization
                    // time.
                    row.put("placeholder", entry.getValue().getText().toString());
                    jsvalue.put(row);
                }
                jsOptEntity.put("value", JSONArrayInstrumentation.toString(jsvalue));
            }
        } catch (Exception e) {
            // Any failure while collecting field values is only printed: the object is still
            // returned, just without a value key.
            e.printStackTrace();
        }

        return jsOptEntity;
    }


}
