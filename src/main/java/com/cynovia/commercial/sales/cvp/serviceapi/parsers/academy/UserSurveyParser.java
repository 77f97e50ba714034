/*
 * Builds a UserSurvey from one item of a personal survey's "content" array; only
 * "survey_block_user_id" and "question" are required.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class UserSurveyParser {

    public static UserSurvey parseUserSurvey(JSONObject jsonUserSurvey) throws JSONException{
        UserSurvey userSurvey = new UserSurvey();

        // The "survey_block_user_id" key supplies the value stored as the MySurvey id.
        userSurvey.setIdMySurvey(jsonUserSurvey.getInt("survey_block_user_id"));
        userSurvey.setSortId(jsonUserSurvey.optInt("sort_id", 100000));
        userSurvey.setHeader(jsonUserSurvey.optString("header"));
        userSurvey.setQuestion(jsonUserSurvey.getString("question"));
        userSurvey.setExplanation(jsonUserSurvey.optString("explanatory"));
        userSurvey.setAnswer(jsonUserSurvey.optString("answer"));
        // Any nonzero "check" means checked; a missing value reads as 0 and false.
        userSurvey.setChecked(jsonUserSurvey.optInt("check", 0) != 0);


        return userSurvey;
    }
}
