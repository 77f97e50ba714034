/*
 * Tells the server that the user has accepted the legal terms and stores that fact locally once
 * the server replies with success. uploadLegalComplete sends the payload from buildLegalPayload to
 * user/me only when a network is available. It sets the legal-complete flag in user settings on
 * success, while a failure or offline state only logs in debug mode.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegalCompleteSync {

    public static void uploadLegalComplete() {
        String tag = "putLegalComplete";
        // Offline calls send nothing and leave the flag unset; any retry has to come from the
        // caller.
        if (ApiRequests.isNetworkAvailable()) {
            JSONObject legalObject = buildLegalPayload();
            ApiRequests.putJson("user/me", legalObject, new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    logJSON("Response\n" + response);
                    //Update settings
                    UserSettings settings = UserSettingsRepo.get();
                    settings.setLegalComplete(true);
                    UserSettingsRepo.update(settings);
                    if (AppConfig.debugMode) {
                        Log.d(tag, "PUT legal_complete success");
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    if (AppConfig.debugMode) {
                        Log.d(tag, "PUT legal_complete fails");
                    }
                }
            });
        } else {
            if (AppConfig.debugMode) {
                Log.d(tag, "PUT legal_complete fails - No internet connection");
            }
        }
    }

    /**
     * Payload is timestamp in Unix seconds plus legal_complete as 1; the empty catch just
     * satisfies the checked exception that put declares.
     */
    private static JSONObject buildLegalPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("legal_complete", 1);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

}
