/*
 * Runs the file sync from SyncTask and mirrors its lifecycle on the sync screen. Progress is shown
 * at start, updated with a counted message and hidden at the end, and errors go to onSyncError.
 * Only onComplete moves on, to UserSettingsSyncStep.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class FilesSync extends SyncStep {
    @Override
    protected final void performStep() {
        SyncTask.syncAll(new SyncTask.SyncCallback() {
            @Override
            public void onProgress(Object newItem, int progress, int total) {
                // The message is the sync_files string formatted with progress and total, for
                // example 3 and 10.
                callback.showMessage(callback.getActivity().getString(R.string.sync_files, progress, total));
            }

            @Override
            public void onStart() {
                callback.showProgress();
            }

            @Override
            public void onError(Throwable e) {
                callback.onSyncError("Unknown error: " + e);
            }

            @Override
            public void onFinish2() {
                callback.hideProgress();
            }

            @Override
            public void onComplete() {
                chainStep(new UserSettingsSyncStep());
            }
        });
    }

    @Override
    protected final String getStepName() {
        return FilesSync.class.getSimpleName();
    }
}
