/*
 * Brings client-folder documents onto the device in one chained run. The folder tree is synced
 * first, then the client folder resource types. When the type sync ends, onComplete refreshes live
 * versions and syncs documents, and onFinish2 starts a background task that downloads every
 * document not yet stored. A static running flag stops a second run from starting while one is
 * active, across instances. Progress is reported to the OfflineSyncListener rather than by
 * chaining another step.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FolderSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

import java.util.List;

/**
 * Syncs client folder resources and downloads documents that are not yet on the device.
 */
public class OfflineSync extends SyncStep {
    /**
     * Listener given to the constructor, which receives the start notice and one progress call per
     * download.
     */
    private OfflineSyncListener clientFolderSync;
    /**
     * Shared by all instances, set when a run starts and cleared only at the end of the download
     * loop.
     */
    private static boolean running;

    public OfflineSync(OfflineSyncListener listener) {
        clientFolderSync = listener;
    }

    @Override
    protected final void performStep() {
        // A call while a run is active does nothing.
        if (!running) {
            running = true;
            FolderSync.syncAll(new Runnable() {
                @Override
                public void run() {
                    SyncTask.syncTypes(new SyncTask.SyncCallback<SyncTask>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.e("synclog", "OfflineSync client folder resource type sync failed", e);
                        }

                        @Override
                        public void onComplete() {
                            // Live versions are refreshed before documents are synced, and
                            // document sync failures are only logged, in debug mode.
                            LiveVersionUpdater.refreshAll(true);
                            DocumentSync.syncAll(new DocumentSync.SyncCallback() {
                                @Override
                                public void onError(Throwable e) {
                                    if (AppConfig.debugMode)
                                        Log.d("synclog", "MyMaterial.syncAfterOffline failed");
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }

                        @Override
                        public void onFinish2() {
                            // The listener hears of the start before the download task is
                            // launched.
                            clientFolderSync.onSyncStart();

                            new IsolatedAsyncTask<Void, Long, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    List<AbstractDocument> documents = DocumentDownloadStep.getDocumentsToDownload();
                                    // Documents are taken from the head until the list is empty;
                                    // for example, three entries with one already downloaded give
                                    // two downloads and two progress calls.
                                    while (!documents.isEmpty()) {
                                        AbstractDocument document = documents.remove(0);
                                        if (!document.isDownloaded()) {
                                            // No download listener is passed, so the success or
                                            // failure of each file is not tracked here.
                                            DocumentDownloader.downloadWithListener(document, (Downloader.DownloadListener) null);
                                            publishProgress();
                                        }
                                    }
                                    // running is cleared only after the loop, so a new run can
                                    // start once every pending download has been attempted.
                                    running = false;
                                    return null;
                                }

                                @Override
                                protected void onProgressUpdate(Long... values) {
                                    clientFolderSync.onSyncProgress();
                                }
                            }.startTask();
                        }
                    }, SyncResourceType.ClientFolder_Resource);
                }
            });
        }
    }

    @Override
    protected final String getStepName() {
        return OfflineSync.class.getSimpleName();
    }

    public interface OfflineSyncListener {
        void onSyncStart();

        void onSyncProgress();
    }
}
