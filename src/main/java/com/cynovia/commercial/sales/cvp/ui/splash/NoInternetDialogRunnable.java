/*
 * Runs on the UI thread when SplashActivity finds no network. It shows a non-cancelable dialog
 * whose only button decides where the app goes next. If the local database is ready, the button
 * reloads the caches and registers the stored credentials. It then routes to the share dialog, the
 * platform chooser, the academy screen, the HSSE screen or the folder screen. In every case the
 * splash activity is finished afterwards, so with no local data the app closes its splash and
 * starts nothing.
 */
package com.cynovia.commercial.sales.cvp.ui.splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.ChallengeI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Holds only the splash activity and reads its startTime and parseShareIntent when the button is
 * pressed.
 */
final class NoInternetDialogRunnable implements Runnable {
    final SplashActivity splashActivity;

    NoInternetDialogRunnable(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void run() {
        final SplashActivity activity = splashActivity;
        // Skips the dialog for a missing, destroyed or finishing activity, because a dialog cannot
        // be attached to it. isDestroyed is only consulted on JELLY_BEAN_MR2 and later.
        boolean result = activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) || activity.isFinishing();
        if (!result) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(activity.getResources().getString(R.string.no_internet))
                    .setCancelable(false)
                    .setPositiveButton(
                            activity.getResources().getString(R.string.ok_upper),
                            new DialogInterface.OnClickListener() {
                                // Because the dialog is not cancelable, this handler is the only
                                // way the dialog ends.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // continue offline only when local data is available
                                    if (SyncProcess.isDatabaseReady()) {
                                        // Settings are read only after the database check, because
                                        // they come from the local tables.
                                        UserSettings settings = UserSettingsRepo.get();
                                        // The reloads run before any next screen is started, so
                                        // that screen sees the stored categories, tags and
                                        // challenges while offline.
                                        FileCategoryRepo.refreshCache();
                                        CategoryI18nCache.reload();
                                        TagI18nCache.reload();
                                        ChallengeI18nCache.reload();
                                        LiveVersionUpdater.refreshAll(false);
                                        // Matches the logPair call that SessionCheckRunnable makes
                                        // on the online path.
                                        ApiRequests.logPair(settings.getUsername(), settings.getToken());

                                        // A pending share takes priority over all user-type
                                        // routing.
                                        ShareObject shareObject = activity.parseShareIntent();
                                        long startTime = activity.startTime;
                                        if (shareObject != null) {
                                            ReceiveSharedPdfActivity.launch(activity, shareObject, startTime);
                                        } else {
                                            // Users who are both academy and CVP are routed by the
                                            // platform they last picked, stored under
                                            // "SelectPlatform". An empty value means none has been
                                            // picked yet.
                                            if (settings.isAcademyUser() && settings.isCVPUser()) {
                                                SharedPreferences pref = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
                                                String selectPlatform = pref.getString("SelectPlatform", "");
                                                switch(selectPlatform){
                                                    case "":
                                                        // In every branch, UIB users go straight to their
                                                        // target screen and never pass through the HSSE
                                                        // screen.
                                                        if (settings.isUIBUser())
                                                            SelectPlatformActivity.start(activity, null, startTime);
                                                        else {
                                                            // Other users see the HSSE screen first while it is
                                                            // available and not yet complete. The name of the
                                                            // screen that should follow is passed along as a
                                                            // string.
                                                            if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                                AnalyticsTracker.trackHsseSplash();
                                                                HsseActivity.start(activity, startTime, "SelectPlatformActivity");
                                                            }
                                                            else
                                                                SelectPlatformActivity.start(activity, null, startTime);
                                                        }
                                                        break;
                                                    // Example: a non-UIB user with "SelectedDAcademy"
                                                    // stored, with HSSE available and incomplete, is
                                                    // tracked and sent to HSSE with
                                                    // "HowToAcademyActivity" as the next screen.
                                                    case "SelectedDAcademy":
                                                        if (settings.isUIBUser())
                                                            HowToAcademyActivity.start(activity, startTime);
                                                        else {
                                                            if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                                AnalyticsTracker.trackHsseSplash();
                                                                HsseActivity.start(activity, startTime, "HowToAcademyActivity");
                                                            }
                                                            else
                                                                HowToAcademyActivity.start(activity, startTime);
                                                        }
                                                        break;
                                                    // Any other non-empty stored value leads to the
                                                    // folder screen.
                                                    default:
                                                        if (settings.isUIBUser())
                                                            FolderActivity.start(activity, null, startTime);
                                                        else {
                                                            if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                                AnalyticsTracker.trackHsseSplash();
                                                                HsseActivity.start(activity, startTime, "FolderActivity");
                                                            }
                                                            else
                                                                FolderActivity.start(activity, null, startTime);
                                                        }
                                                        break;
                                                }
                                            } else if (settings.isAcademyUser()) {
                                                // Academy-only users always end at the academy
                                                // screen, possibly after HSSE.
                                                if (settings.isUIBUser())
                                                    HowToAcademyActivity.start(activity, startTime);
                                                else {
                                                    if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                        AnalyticsTracker.trackHsseSplash();
                                                        HsseActivity.start(activity, startTime, "HowToAcademyActivity");
                                                    }
                                                    else
                                                        HowToAcademyActivity.start(activity, startTime);
                                                }
                                            } else if (settings.isCVPUser()) {
                                                // CVP-only users end at the folder screen, and so do
                                                // users with neither flag in the branch below.
                                                if (settings.isUIBUser())
                                                    FolderActivity.start(activity, null, startTime);
                                                else {
                                                    if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                        AnalyticsTracker.trackHsseSplash();
                                                        HsseActivity.start(activity, startTime, "FolderActivity");
                                                    }
                                                    else
                                                        FolderActivity.start(activity, null, startTime);
                                                }
                                            } else {
                                                if (settings.isUIBUser())
                                                    FolderActivity.start(activity, null, startTime);
                                                else {
                                                    if(HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                                                        AnalyticsTracker.trackHsseSplash();
                                                        HsseActivity.start(activity, startTime, "FolderActivity");
                                                    }
                                                    else
                                                        FolderActivity.start(activity, null, startTime);
                                                }
                                            }
                                        }
                                    }
                                    // This runs whether or not the database was ready, so pressing
                                    // the button always closes the splash.
                                    activity.finish();
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();
        }
    }
}
