package com.cynovia.commercial.sales.cvp.ui.login;

import android.content.res.Configuration;
import android.text.Editable;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public final class LoginController {
    LoginActivity activity;
    private boolean loggedIn;

    ShareObject shareObject;
    long startTime;

    public LoginController(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * A bundle without "share" leaves shareObject null, and one without "start_time" gives 0. Both
     * are valid and lead to the plain folder screen.
     */
    public final void loadShareData(android.os.Bundle bundle) {
        shareObject = (ShareObject) bundle.get("share");
        startTime = bundle.getLong("start_time");
    }

    /**
     * Mode 0 is private. A null Editable is stored as the text "null". apply() writes in the
     * background, so a read straight after may not see it yet.
     */
    public final void saveEmail(Editable edittext) {
        android.content.SharedPreferences.Editor editor = activity.getSharedPreferences("Email", 0).edit();
        editor.putString("Email", String.valueOf(edittext));
        editor.apply();
    }

    /**
     * If no settings are stored, the caller's callback runs instead of any navigation. Otherwise
     * the share type picks the screen, and unknown types and a null share open the folder screen
     * without a share.
     */
    public final void continueAfterLogin(ContinueCallback continueCallback) {
        if (UserSettingsRepo.getSettings() == null) {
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
     * The default locale is set before saving and before updating resources, so code reading
     * Locale.getDefault() already sees the new language. The new Configuration only sets locale.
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
     * A missing or unreadable asset becomes a RuntimeException, so the login screen cannot go on
     * without domain.properties.
     */
    private String[] loadAllowedDomains() {
        Properties properties = new Properties();
        try {
            android.content.res.AssetManager assetManager = activity.getAssets();
            InputStream in = assetManager.open("domain.properties");

            properties.load(in);
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException("File not found! : " + e.getMessage());
        }
        return properties.getProperty("domains").split(",");
    }
    /**
     * The domain list only applies to other package names or to emails ending in "corp.example".
     * Every other email passes.
     */
    public final boolean isAllowedDomain(String emailId){
        if ((!activity.getPackageName().equals("com.cynovia.sitibv.distributor.sales.cvp")) || (emailId.endsWith("corp.example"))) {
            String[] domains = loadAllowedDomains();

            boolean hasMatched = false;
            for (String domain : domains) {

                // Only the email is lowercased. Entries are matched as written, including any
                // spaces around the commas.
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
     * An existing settings object keeps its other constructor value. Only the token is set
     * directly before the parsed fields are applied and the row is updated.
     */
    static UserSettings saveUserSettings(String str, String s, UserSettings usersettings, JSONObject jsonobject) {
        if (usersettings == null) {
            usersettings = new UserSettings(str, s);
            UserSettingsParser.applyUserSettings(jsonobject, usersettings);
            UserSettingsRepo.saveSettings(usersettings);
        } else {
            usersettings.setToken(s);
            UserSettingsParser.applyUserSettings(jsonobject, usersettings);
            UserSettingsRepo.updateSettings(usersettings);
        }
        return usersettings;
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
    public final boolean isLoggedIn() {
        return this.loggedIn;
    }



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

}
