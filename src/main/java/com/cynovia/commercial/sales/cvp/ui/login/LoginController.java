/*
 * Runs the login screen's logic for a LoginActivity: it keeps shared content and a start time from
 * the launch bundle, saves the typed email, checks the email domain against an asset list,
 * switches language and routes onward once settings exist. The token handler sets the logged-in
 * flag and reports success; the login handler wipes local data when a different user id comes
 * back, fetches user/me, saves settings and hands off to LoginActivity.checkLegalAndLogin.
 * loadShareData must run first, or shared content is treated as absent.
 */
package com.cynovia.commercial.sales.cvp.ui.login;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.Html;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.AppInitializer;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;

import cz.msebera.a.a.b.k;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginController {
    LoginActivity activity;
    /**
     * True after a successful token request; reset to false when the profile response starts the
     * legal check.
     */
    private boolean loggedIn;

    ShareObject shareObject;
    long startTime;

    public LoginController(LoginActivity activity) {
        this.activity = activity;
    }

    public final void loadShareData(android.os.Bundle bundle) {
        // Bundle.get gives null for a missing "share" key and getLong gives 0 for a missing
        // "start_time", so a plain launch leaves both empty.
        shareObject = (ShareObject) bundle.get("share");
        startTime = bundle.getLong("start_time");
    }

    public final void saveEmail(Editable edittext) {
        // Mode 0 is private mode, and apply writes asynchronously; a null Editable is stored as
        // the text "null" by String.valueOf.
        android.content.SharedPreferences.Editor editor = activity.getSharedPreferences("Email", 0).edit();
        editor.putString("Email", String.valueOf(edittext));
        editor.apply();
    }

    public final void continueAfterLogin(ContinueCallback continueCallback) {
        // With no stored settings the callback decides what follows; otherwise "pdf" shares go to
        // the PDF receiver, "youtube link" shares to the folder screen with the share, and
        // anything else to the folder screen with none.
        if (UserSettingsRepo.get() == null) {
            continueCallback.onContinue();
        }
        else {
            if (shareObject != null && shareObject.getType().equals("pdf")) {
                ReceiveSharedPdfActivity.launch(activity, shareObject, startTime);
            } else if (shareObject != null && shareObject.getType().equals("youtube link")) {
                FolderActivity.start(activity, shareObject, startTime);
            } else {
                FolderActivity.start(activity, null, startTime);
            }

        }
    }

    /**
     * Applies the locale as the JVM default, persists it through LocaleManager, pushes it into the
     * activity's resources for later string lookups, and returns that Configuration.
     */
    public final Configuration changeLanguage(CVPLocale cvplocale) {
        ToastUtils.showShortToast("Language selected: " + cvplocale.getDisplayName());
        Locale.setDefault(cvplocale.toJavaLocale());
        LocaleManager.saveLanguage(cvplocale, activity);
        Configuration configuration = new Configuration();
        configuration.locale = cvplocale.toJavaLocale();
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        return configuration;
    }

    /**
     * Read from the domain.properties asset on every call; the "domains" value is split on commas
     * only, so each piece is used as written.
     */
    private String[] loadAllowedDomains() {
        Properties properties = new Properties();
        try {
            android.content.res.AssetManager assetManager = activity.getAssets();
            InputStream in = assetManager.open("domain.properties");

            properties.load(in);
            in.close();
        } catch (java.io.IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception, not as a false
            // result.
            throw new RuntimeException("File not found! : " + e.getMessage());
        }
        return properties.getProperty("domains").split(",");
    }
    /**
     * The list is consulted when the package name differs from the hardcoded one or when the
     * email, case-sensitively, ends with "corp.example"; the result is false only when no listed
     * domain ends the lowercased email. In the hardcoded package any other email passes unchecked.
     */
    public final boolean isAllowedDomain(String emailId){
        if ((!activity.getPackageName().equals("com.cynovia.sitibv.distributor.sales.cvp")) || (emailId.endsWith("corp.example"))) {
            String[] domains = loadAllowedDomains();

            boolean hasMatched = false;
            for (String domain : domains) {

                if (emailId.toLowerCase().endsWith(domain)) {
                    hasMatched = true;
                    if (AppConfig.debugMode) {
                        Log.d("DomainCheck", "domain matched with " + domain);
                    }
                    break;
                }
            }

            if (!hasMatched) return false;
        } else {
                if (AppConfig.debugMode) {
                    Log.d("DomainCheck", "domain is not corp.example, so it matches");
                }
        }
        return true;
    }


    /**
     * With no settings a new record is built from email and token and replaces the stored one;
     * otherwise only the token is refreshed and the record updated. The JSON fields are applied
     * before either save.
     */
    static UserSettings saveUserSettings(String str, String s, UserSettings usersettings, JSONObject jsonobject) {
        if (usersettings == null) {
            usersettings = new UserSettings(str, s);
            UserSettingsParser.applyUserSettings(jsonobject, usersettings);
            UserSettingsRepo.replace(usersettings);
        } else {
            usersettings.setToken(s);
            UserSettingsParser.applyUserSettings(jsonobject, usersettings);
            UserSettingsRepo.update(usersettings);
        }
        return usersettings;
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
    public final boolean isLoggedIn() {
        return this.loggedIn;
    }



    /**
     * showProgress and hideProgress bracket each request; onSuccess is called only by the token
     * handler and onServiceUnavailable only in its maintenance case.
     */
    public interface LoginCallbacks {
        void showProgress();

        void showError(String message);

        void hideProgress();

        void onSuccess();

        void onServiceUnavailable();

        void showGenericError();

    }

    public interface ContinueCallback {
        void onContinue();
    }

    /**
     * userSettings is the record stored before login and may be null; email and token go into any
     * record this handler creates.
     */
    static final class LoginResponseHandler extends com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler {

        final UserSettings userSettings;
        final String email;
        final String token;
        final LoginController controller;
        final LoginController.LoginCallbacks callbacks;

        LoginResponseHandler(LoginController loginController, LoginController.LoginCallbacks logincallbacks, UserSettings usersettings, String email, String token) {
            super();
            this.controller = loginController;
            callbacks = logincallbacks;
            userSettings = usersettings;
            this.email = email;
            this.token = token;
        }

        public final void onStart() {
            callbacks.showProgress();
        }

        public final void onSuccess(int i, JSONObject jsonobject) {
            logJSON((new StringBuilder()).append("Response\n").append(jsonobject).toString());

            // Here we are checking if it is the same user or another user is using this device.
            UserSettings currentSettings = userSettings;
            try {
                // With no stored settings this check is skipped and settingsForUser stays null, so
                // saveUserSettings later creates the record; a response without an integer "id"
                // throws.
                if ((userSettings != null) && (userSettings.getId() != jsonobject.getInt("id"))) {
                    // Clean DB and start again
                    DatabaseManager.clearAllTables();
                    AppInitializer.initialize(controller.activity.getApplicationContext());
                    UserSettings usersettings = new UserSettings(email, token);
                    UserSettingsParser.applyUserSettings(jsonobject, usersettings);
                    UserSettingsRepo.replace(usersettings);
                    currentSettings = usersettings;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // A final copy, so the anonymous handler below can capture it.
            final UserSettings settingsForUser = currentSettings;

            // Without network nothing more happens here; saving, tag and favorite restore and the
            // legal check all hang off the user/me response.
            if (ApiRequests.isNetworkAvailable() == true) {
                ApiRequests.getWithResponse("user/me", new CvpResponseHandler() {
                    public final void onSuccess(int sucessCode, JSONObject jsonObject) {
                        logJSON((new StringBuilder()).append("Response\n").append(jsonObject).toString());
                        // Settings are saved first, then tags and favorites are restored from the
                        // same profile JSON, and the saved settings are what the legal check
                        // receives.
                        final UserSettings usersettings = LoginController.saveUserSettings(email, token, settingsForUser, jsonObject);
                        TagParser.markInitialTags(jsonObject);
                        FavoritesSync.restoreFavorites(jsonObject);

                        controller.setLoggedIn(false);
                        LoginActivity.checkLegalAndLogin(controller.activity, controller.shareObject, usersettings, new CvpResponseHandler() {
                            public final void onStart() {
                                callbacks.showProgress();
                            }

                            public final void onFinish() {
                                // do nothing
                            }

                        }, controller.startTime);
                    }
                });
            }
        }

        /**
         * The body's "message" is preferred, shown as "Error" when absent, then the throwable's
         * message, else the generic error; Html.fromHtml turns markup into plain text.
         */
        public final void onFailure(Throwable throwable, JSONObject jsonobject) {
            if (jsonobject != null)
                callbacks.showError(Html.fromHtml(jsonobject.optString("message", "Error")).toString());
            else if (throwable.getMessage() != null)
                callbacks.showError(Html.fromHtml(throwable.getMessage()).toString());
            else
                callbacks.showGenericError();
        }

        /**
         * A string body or no body always yields the generic error.
         */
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

    static final class RequestTokenResponseHandler extends CvpResponseHandler {

        final LoginController.LoginCallbacks callbacks;
        final LoginController controller;

        RequestTokenResponseHandler(LoginController loginController, LoginController.LoginCallbacks logincallbacks) {
            super();
            this.controller = loginController;
            callbacks = logincallbacks;
        }

        public final void onSuccess(int i, JSONObject jsonobject) {
            controller.setLoggedIn(true);
            callbacks.onSuccess();
        }

        public final void onStart() {
            callbacks.showProgress();
        }

        public final void onFailure(Throwable t) {
            super.onFailure(t);
            callbacks.showGenericError();
        }

        /**
         * Same message priority as the login handler, plus debug logging of the body and stack
         * trace.
         */
        public final void onFailure(Throwable t, JSONObject jsonobject) {
            if (AppConfig.debugMode) {
                System.err.println((new StringBuilder()).append("onFailure1 ").append(jsonobject).toString());
                t.printStackTrace();
            }
            if (jsonobject != null) {
                String errorBody = jsonobject.optString("message", "Error");
                callbacks.showError(Html.fromHtml(errorBody).toString());
            } else {
                if (t.getMessage() != null)
                    callbacks.showError(Html.fromHtml(t.getMessage()).toString());
                else
                    callbacks.showGenericError();
            }
        }

        public final void onFailure(Throwable t, String s) {
            super.onFailure(t, s);
            if (AppConfig.debugMode){
                System.err.println( "onFailure2 " + s );
                t.printStackTrace();
            }
            // Only a k whose a() equals MAINTENANCE_ERROR reports the service as unavailable and
            // returns early; every other failure, other k values included, ends in the generic
            // error.
            if (t instanceof k) {
                k http_error = (k) t;
                if (AppConfig.debugMode){
                    Log.e("ServideAPI", "StatusCode=" + http_error.a());
                }
                if (http_error.a() == MAINTENANCE_ERROR) {
                    callbacks.onServiceUnavailable();
                    return;
                }
            }
            callbacks.showGenericError();
        }


        public final void onFinish() {
            callbacks.hideProgress();
        }
    }
}
