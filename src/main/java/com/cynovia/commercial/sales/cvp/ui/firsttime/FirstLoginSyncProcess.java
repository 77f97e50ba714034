/*
 * Ends the first-login load: when the sync reports ready, it routes to the next screen through
 * FirstTimeFlow.openNextScreen with the settings it was built with, then calls the load callback's
 * onFinish.
 */
package com.cynovia.commercial.sales.cvp.ui.firsttime;

import android.app.Activity;

import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;

final class FirstLoginSyncProcess extends SyncProcess {

        final FirstTimeFlow flow;

        final UserSettings settings;

        final FirstTimeFlow.LoadCallback callback;

        /**
         * Built only by FirstTimeFlow.startSync, after the callback's onStart has run.
         */
        FirstLoginSyncProcess(FirstTimeFlow firsttimeflow, Activity activity, UserSettings usersettings, FirstTimeFlow.LoadCallback loadcallback) {
            super(activity);
            flow = firsttimeflow;
            settings = usersettings;
            callback = loadcallback;
        }

        @Override
        public final void onSyncReady() {
            FirstTimeFlow.openNextScreen(flow, settings);
            callback.onFinish();
        }

        @Override
        public final void onSyncError(String s) {
        }
    }
