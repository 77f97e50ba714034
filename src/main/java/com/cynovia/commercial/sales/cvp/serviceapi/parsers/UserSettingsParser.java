/*
 * Fills an existing UserSettings object in place from JSON rather than creating one, so fields the
 * JSON does not reach keep their earlier values.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers;

import com.cynovia.commercial.sales.cvp.db.models.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON
 *
 */
public final class UserSettingsParser {

    public static void applyUserSettings(JSONObject jsonUserSettings, UserSettings userSettings){

        // The default OU is only touched when the key exists; a non-numeric value stores -1.
        if(jsonUserSettings.has("default_ou"))
            userSettings.setDefaultOU(jsonUserSettings.optInt("default_ou", -1));

        // A missing required field ends the block at that point: fields set before it stay
        // applied, later ones are skipped, and the exception is only printed, so the caller sees
        // no failure.
        try {
            userSettings.setId(jsonUserSettings.getInt("id"));
            userSettings.setType(jsonUserSettings.getInt("type"));
            userSettings.setBranchName(jsonUserSettings.getString("branch_name"));
            userSettings.setUrbanAirshipAlias(jsonUserSettings.getString("alias_urban_airship"));
            userSettings.setDateExpirationToken(jsonUserSettings.getLong("date_expiration_token"));
            userSettings.setCategory(jsonUserSettings.optString("category"));
            userSettings.setCompany(jsonUserSettings.optString("company"));
            userSettings.setSupportEmail(jsonUserSettings.optString("support_email"));
            userSettings.setFeedbackEmail(jsonUserSettings.optString("feedback_email"));
            // Missing flags read as 0 and give false; only the exact value 1 gives true, so 2 also
            // gives false.
            userSettings.setWizardComplete(jsonUserSettings.optInt("wizard_complete") == 1);
            userSettings.setCVPUser(jsonUserSettings.optInt("cvp") == 1);
            userSettings.setAcademyUser(jsonUserSettings.optInt("d_academy") == 1);
            userSettings.setHsseComplete(jsonUserSettings.optInt("hsse_complete") == 1);
            userSettings.setLegalComplete(jsonUserSettings.optInt("legal_complete")  == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
