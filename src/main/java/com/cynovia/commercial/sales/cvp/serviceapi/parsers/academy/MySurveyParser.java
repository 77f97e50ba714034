/*
 * Gives two routes to a MySurvey from JSON that share the same "content" handling. parseMySurvey
 * creates a new survey with id, block id and name, and updateMySurvey refreshes the name and
 * answers of an existing one. Each item of "content" is parsed by UserSurveyParser and linked back
 * to the survey.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;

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
public final class MySurveyParser {

    /**
     * BlockParser calls this for each item of "myContentSurvey"; "id", "block_id" and "name" are
     * required.
     */
    public static MySurvey parseMySurvey(JSONObject jsonMySurvey) throws JSONException{
        MySurvey mySurvey = new MySurvey();

        mySurvey.setId(jsonMySurvey.getInt("id"));
        mySurvey.setIdBlock(jsonMySurvey.getInt("block_id"));
        mySurvey.setName(jsonMySurvey.getString("name"));

        Collection<UserSurvey> userSurveys = new ArrayList<>();
        if (jsonMySurvey.has("content")) {
            JSONArray jsonUserSurveys = jsonMySurvey.optJSONArray("content");
            for (int j = 0; j < jsonUserSurveys.length(); j++) {
                JSONObject jsonUserSurvey = jsonUserSurveys.getJSONObject(j);

                UserSurvey userSurvey = UserSurveyParser.parseUserSurvey(jsonUserSurvey);
                userSurvey.setMySurvey(mySurvey);

                userSurveys.add(userSurvey);
            }
        }

        mySurvey.setUserSurveys(userSurveys);

        return mySurvey;
    }

    /**
     * Keeps the existing id and block id and replaces the user survey collection wholesale with a
     * new list, so entries not in the JSON are dropped from the object.
     */
    public static void updateMySurvey(MySurvey mySurvey, JSONObject jsonMySurvey) throws JSONException{
        mySurvey.setName(jsonMySurvey.getString("name"));

        Collection<UserSurvey> userSurveys = new ArrayList<>();
        if (jsonMySurvey.has("content")) {
            JSONArray jsonUserSurveys = jsonMySurvey.optJSONArray("content");
            for (int j = 0; j < jsonUserSurveys.length(); j++) {
                JSONObject jsonUserSurvey = jsonUserSurveys.getJSONObject(j);

                UserSurvey userSurvey = UserSurveyParser.parseUserSurvey(jsonUserSurvey);
                userSurvey.setMySurvey(mySurvey);

                userSurveys.add(userSurvey);
            }
        }

        // With no "content" key the survey ends up with an empty list.
        mySurvey.setUserSurveys(userSurveys);
    }

}
