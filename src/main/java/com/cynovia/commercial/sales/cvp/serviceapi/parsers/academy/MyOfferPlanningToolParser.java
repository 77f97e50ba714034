/*
 * Builds a personal offer planning tool from JSON. It reads the required "id", then parses each
 * object in the optional "content" array with MyOfferPlanningToolContentParser and links it back
 * to the tool. BlockParser calls it for a block's "myOpt" object.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;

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
public final class MyOfferPlanningToolParser {

    public static MyOfferPlanningTool parseMyOfferPlanningTool(JSONObject jsonMyOfferPlanningTool) throws JSONException{
        MyOfferPlanningTool myOfferPlanningTool = new MyOfferPlanningTool();
        myOfferPlanningTool.setId(jsonMyOfferPlanningTool.getInt("id"));

        try{
            // The collection holds content entries, each carrying its own rows and values, and is
            // set as an empty list when "content" is absent.
            Collection<MyOfferPlanningToolContent> rows = new ArrayList<>();
            if (jsonMyOfferPlanningTool.has("content")) {
                JSONArray jsonContent = jsonMyOfferPlanningTool.optJSONArray("content");
                for (int j =0; j<jsonContent.length(); j++) {

                    JSONObject jsonData = jsonContent.getJSONObject(j);
                    MyOfferPlanningToolContent data = MyOfferPlanningToolContentParser.parseMyOfferPlanningToolContent(jsonData);
                    data.setMyOfferPlanningTool(myOfferPlanningTool);

                    rows.add(data);
                }
            }

            myOfferPlanningTool.setRows(rows);

        } catch (NullPointerException ex){
            // A NullPointerException while building content is rethrown as a RuntimeException
            // carrying its text.
            throw new RuntimeException("myofferplanningtool is null: "+ex);
        }

        return myOfferPlanningTool;
    }
}
