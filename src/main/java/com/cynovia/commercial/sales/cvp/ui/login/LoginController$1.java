package com.cynovia.commercial.sales.cvp.ui.login;

import android.text.Html;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.util.AppInitializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the first login response and then fetches "user/me". Progress is shown on start and
 * hidden on finish.
 */
final class LoginController$1 extends com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler {

    final UserSettings userSettings;
    final String email;
    final String token;
    final LoginController this$0;
    final LoginController.LoginCallbacks callbacks;

    LoginController$1(LoginController loginController, LoginController.LoginCallbacks logincallbacks, UserSettings usersettings, String s, String s1) {
        this.this$0 = loginController;
        callbacks = logincallbacks;
        userSettings = usersettings;
        email = s;
        token = s1;
        super();
    }

    public final void onStart() {
        callbacks.showProgress();
    }

    public final void onSuccess(int i, JSONObject jsonobject) {
        logJSON((new StringBuilder()).append("Response\n").append(jsonobject).toString());

        // Here we are checking if it is the same user or another user is using this device.
        try {
            // A stored id that differs from the response means another user. All tables are
            // cleared and fresh settings saved before loading "user/me". A response without "id"
            // throws.
            if ((userSettings != null) && (userSettings.getId() != jsonobject.getInt("id"))) {
                // Clean DB and start again
                DatabaseManager.clearAllTables();
                AppInitializer.initialize(this$0.activity.getApplicationContext());
                UserSettings usersettings = new UserSettings(email, token);
                UserSettingsParser.applyUserSettings(jsonobject, usersettings);
                UserSettingsRepo.saveSettings(usersettings);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Without a network no follow-up request is made, so the flow stops after the id check.
        if (ApiRequests.isNetworkAvailable() == true) {
            ApiRequests.getWithResponse("user/me", new CvpResponseHandler() {
                public final void onSuccess(int sucessCode, JSONObject jsonObject) {
                    logJSON((new StringBuilder()).append("Response\n").append(jsonObject).toString());
                    // Settings are saved before tags and favourites are restored, which keeps
                    // those steps working on the current user's data.
                    final UserSettings usersettings = LoginController.saveUserSettings(email, token, userSettings, jsonObject);
                    TagParser.markInitialTags(jsonObject);
                    FavoritesSync.restoreFavorites(jsonObject);

                    // loggedIn stays false until the legal check's own handler reports success.
                    this$0.setLoggedIn(false);
                    LoginActivity.checkLegalAndLogin(this$0.activity, this$0.shareObject, usersettings, new CvpResponseHandler() {
                        public final void onStart() {
                            callbacks.showProgress();
                        }

                        public final void onFinish() {
                            // do nothing
                        }

                    }, this$0.startTime);
                }
            });
        }
    }

    public final void onFailure(Throwable throwable, JSONObject jsonobject) {
        // The server message is preferred, then the exception message, then a generic error.
        // Html.fromHtml turns markup in either into plain text, and a body without "message" shows
        // "Error".
        if (jsonobject != null)
            callbacks.showError(Html.fromHtml(jsonobject.optString("message", "Error")).toString());
        else if (throwable.getMessage() != null)
            callbacks.showError(Html.fromHtml(throwable.getMessage()).toString());
        else
            callbacks.showGenericError();
    }

    public final void onFailure(Throwable throwable, String s) {
        callbacks.showGenericError();
    }

    public final void onFailure(Throwable t) {
        callbacks.showGenericError();
    }

    public final void onFinish() {
        callbacks.hideProgress();
    }
}
