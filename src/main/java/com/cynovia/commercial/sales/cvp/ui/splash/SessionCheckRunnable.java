/*
 * Checks the stored session when SplashActivity has a network. It validates the token locally,
 * then asks the server who is logged in. If no settings are stored, handleLoginFailure is called.
 * An expired token opens the token-expired login. Otherwise a GET to "login" is made; a different
 * user id from the server wipes and re-initialises the local data. A nested GET to "user/me" then
 * refreshes the settings and favourites and continues through LoginActivity.checkLegalAndLogin.
 * Every failure path ends in SplashActivity.handleLoginFailure, which picks the login screen from
 * the HTTP status.
 */
package com.cynovia.commercial.sales.cvp.ui.splash;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.util.AppInitializer;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posted to the UI thread by SplashActivity's background task. The held activity supplies the
 * share intent and startTime.
 */
final class SessionCheckRunnable implements Runnable {
    final SplashActivity splashActivity;

    SessionCheckRunnable(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void run() {
        final SplashActivity activity = splashActivity;
        final UserSettings userSettings = UserSettingsRepo.get();
        if (userSettings == null) {
            activity.handleLoginFailure(null, activity.getString(R.string.no_user_settings_stored));
        } else {
            // The stored expiry is in seconds and is multiplied to milliseconds for the
            // comparison. For example, an expiry of 1000 becomes 1,000,000 ms and has passed once
            // the clock reads more than that.
            if (System.currentTimeMillis() > userSettings.getDateExpirationToken() * 1000L) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        activity.openLogin();
                    }
                });
            } else {
                final String username = userSettings.getUsername();
                final String token = userSettings.getToken();
                // Registers the stored credentials before the request, presumably so the "login"
                // call is authenticated with them.
                ApiRequests.logPair(userSettings.getUsername(), userSettings.getToken());
                ApiRequests.getWithResponse("login", new CvpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        this.logJSON("GET login/ response: " + response);

                        int originalUserId;
                        try {
                            // The id comes from the settings read before the request and may
                            // differ from the one the server reports.
                            originalUserId = userSettings.getId();
                            int newUserId = response.getInt("id");
                            // another user logged in: reset the local data
                            if (originalUserId != newUserId) {
                                // When the user changed, all tables are cleared and the app is
                                // re-initialised. Fresh settings are then built from the stored
                                // username and token plus the response, so no data from the old
                                // user survives.
                                DatabaseManager.clearAllTables();
                                AppInitializer.initialize(activity.getApplicationContext());
                                UserSettings newSettings = new UserSettings(username, token);
                                UserSettingsParser.applyUserSettings(response, newSettings);
                                UserSettingsRepo.replace(newSettings);
                            }
                        } catch (JSONException e) {
                            // A response without an integer "id" ends up here and is rethrown
                            // unchecked.
                            throw new RuntimeException(e);
                        }

                        // The network is checked again before the second request, because it may
                        // have dropped since the splash check.
                        if (ApiRequests.isNetworkAvailable()) {
                            ApiRequests.getWithResponse("user/me", new CvpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    this.logJSON("Response\n" + response);
                                    // Settings are read again rather than using userSettings,
                                    // because they may have been replaced above after a user
                                    // change.
                                    UserSettings settings = UserSettingsRepo.get();
                                    UserSettingsParser.applyUserSettings(response, settings);
                                    UserSettingsRepo.update(settings);
                                    FavoritesSync.restoreFavorites(response);
                                    // No extra response handler is passed; the share intent is
                                    // parsed again here so that it carries through login.
                                    LoginActivity.checkLegalAndLogin(activity, activity.parseShareIntent(), settings, (CvpResponseHandler)null, activity.startTime);
                                }

                                @Override
                                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                                    // optString yields an empty string when "message" is absent,
                                    // and the ternary yields null only when there is no error body
                                    // at all.
                                    String message = errorResponse == null ? null : errorResponse.optString("message");
                                    activity.handleLoginFailure(throwable, message);
                                }

                                @Override
                                public void onFailure(Throwable throwable, String error) {
                                    activity.handleLoginFailure(throwable, error);
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    activity.handleLoginFailure(throwable, "");
                                }
                            });
                        } else {
                            // With no network, a null throwable leads handleLoginFailure to the
                            // plain login screen.
                            activity.handleLoginFailure(null, "");
                        }

                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject errorResponse) {
                        String message = errorResponse == null ? null : errorResponse.optString("message");
                        activity.handleLoginFailure(throwable, message);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String error) {
                        activity.handleLoginFailure(throwable, error);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        activity.handleLoginFailure(throwable, "");
                    }
                });
            }

        }
    }
}
