/*
 * Holds the state of the first-login wizard and decides where it goes next. The constructor reads
 * the share object and start time from the activity's intent. The steps are filled by
 * loadCachedWizards or by WizardSyncCallback writing the wizards field. After the settings are
 * saved, startSync fires the load callback's onStart and builds a FirstLoginSyncProcess, whose
 * onSyncReady calls openNextScreen to pick the next activity from the share object, user type,
 * stored platform choice and HSSE state. collectSelectedIds turns each step's list selection into
 * one flat JSON array of tag ids.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import android.widget.ListView;

import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ReceiveSharedPdfActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;

public final class FirstTimeFlow {

    public interface WizardCallback {

        void onWizardsLoaded(StepWizard[] wizards);

        void onStart();

        void onSuccess();

        void onFinish();
    }

    public interface LoadCallback {
        void onStart();

        void onFinish();
    }

    FirstTimeActivity activity;

    long startTime;
    ShareObject shareObject;

    /**
     * Null until loaded; getLastStepIndex and collectSelectedIds read it without a check, so it
     * must be set before they are called.
     */
    StepWizard[] wizards;

    public FirstTimeFlow(FirstTimeActivity activity) {
        this.activity = activity;
        // The launching intent must carry extras, or getExtras() returns null here; a missing
        // "share" extra leaves shareObject null, and a missing StartTime reads as 0.
        shareObject = (ShareObject) activity.getIntent().getExtras().get("share");
        startTime = activity.getIntent().getExtras().getLong("StartTime");
    }

    // Opens the screen that follows the first login; the HSSE intro comes first while it is still pending.
    static void openNextScreen(FirstTimeFlow flow, UserSettings settings) {
        // Used only when the user is both an academy and a CVP user: 0 when no platform is stored,
        // 1 for "SelectedDAcademy", -1 for any other stored value. For example, a stored
        // "SelectedDAcademy" leads to HowToAcademyActivity, or to HSSE first.
        int platformChoice = 0;
        // A shared PDF wins over every user type, and in that case the HSSE intro is not started.
        if (flow.shareObject != null) {
            ReceiveSharedPdfActivity.launch(flow.activity, flow.shareObject, flow.startTime);
        } else if (settings.isAcademyUser() && settings.isCVPUser()) {
            String selectedPlatform = flow.activity.getSharedPreferences("CommonPrefs", 0).getString("SelectPlatform", "");
            switch (selectedPlatform) {
                case "":
                    break;
                case "SelectedDAcademy":
                    platformChoice = 1;
                    break;
                default:
                    platformChoice = -1;
                    break;
            }
            switch (platformChoice) {
                case 0:
                    // The same HSSE test appears in every branch: not a UIB user, HSSE available
                    // and not yet complete. The third argument is the name of the screen this
                    // branch would otherwise open.
                    if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                        trackFirstLogin();
                        HsseActivity.start(flow.activity, flow.startTime, "SelectPlatformActivity");
                        break;
                    }
                    // With no stored platform choice, the platform selection screen opens.
                    SelectPlatformActivity.start(flow.activity, null, flow.startTime);
                    break;
                case 1:
                    if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                        trackFirstLogin();
                        HsseActivity.start(flow.activity, flow.startTime, "HowToAcademyActivity");
                        break;
                    }
                    HowToAcademyActivity.start(flow.activity, flow.startTime);
                    break;
                default:
                    if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                        trackFirstLogin();
                        HsseActivity.start(flow.activity, flow.startTime, "FolderActivity");
                        break;
                    }
                    FolderActivity.start(flow.activity, null, flow.startTime);
                    break;
            }
        } else if (settings.isAcademyUser()) {
            if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                trackFirstLogin();
                HsseActivity.start(flow.activity, flow.startTime, "HowToAcademyActivity");
            } else {
                HowToAcademyActivity.start(flow.activity, flow.startTime);
            }
        } else if (settings.isCVPUser()) {
            if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
                trackFirstLogin();
                HsseActivity.start(flow.activity, flow.startTime, "FolderActivity");
            } else {
                FolderActivity.start(flow.activity, null, flow.startTime);
            }
        } else if (!settings.isUIBUser() && HsseActivity.isHsseAvailable() && !settings.isHsseComplete()) {
            trackFirstLogin();
            HsseActivity.start(flow.activity, flow.startTime, "FolderActivity");
        } else {
            FolderActivity.start(flow.activity, null, flow.startTime);
        }
    }

    /**
     * The process object is not kept; the callback's onFinish comes from its onSyncReady.
     */
    static void startSync(FirstTimeFlow flow, UserSettings settings, LoadCallback callback) {
        callback.onStart();
        new FirstLoginSyncProcess(flow, flow.activity, settings, callback);
    }

    /**
     * Reads the repo only when no steps are loaded, so steps already set and sorted by
     * WizardSyncCallback are kept; steps read here are not sorted.
     */
    public final void loadCachedWizards() {
        if (wizards == null || wizards.length == 0) {
            wizards = StepWizardRepo.getAll();
        }
    }

    public final StepWizard[] getWizards() {
        return wizards;
    }

    public final int getLastStepIndex() {
        // Returns -1 for an empty step array.
        return wizards.length - 1;
    }


    /**
     * listViews must be indexed like wizards. A single-select step adds its one selected tag and a
     * multi-select step adds every selected tag, in step order; for example, steps single, multi
     * with two picks, single give four ids.
     */
    public final JSONArray collectSelectedIds(ListView[] listViews) {
        final JSONArray idsArray = new JSONArray();
        for (int i = 0; i < wizards.length; i++) {
            if (!wizards[i].isMultiselect()) {
                idsArray.put(SelectionListAdapter.getSelectedTag(listViews[i]).getId());
            } else {
                Tag[] tags = SelectionListAdapter.getSelectedTags(listViews[i]);
                for (Tag tag : tags) {
                    idsArray.put(tag.getId());
                }
            }
        }
        return idsArray;
    }

    /**
     * Logged just before each HSSE start in openNextScreen, with the label "FirstLogin".
     */
    static void trackFirstLogin() {
        AnalyticsTracker.trackHsseEvent(R.string.track_hsse_general, R.string.track_hsse_section_sc, R.string.track_hsse_parent_sc, "FirstLogin");
    }

}
