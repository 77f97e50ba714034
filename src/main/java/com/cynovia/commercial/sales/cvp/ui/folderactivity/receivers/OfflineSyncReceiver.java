package com.cynovia.commercial.sales.cvp.ui.folderactivity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.OfflineSync;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;

/**
 * {@link BroadcastReceiver} that is executed on connectivity changes.
 * If the network becomes available again, the offline synchronization is
 * performed.
 */
public final class OfflineSyncReceiver extends BroadcastReceiver
{
    // Activity for which this receiver is instantiated.
    private FolderActivity activity;
    
    // Indication whether the network was available during
    // the last update.
    private boolean wasOnline = true;

    public OfflineSyncReceiver(FolderActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // wasOnline starts as true, so a first broadcast while already online never syncs; only a
        // false-then-true sequence starts DocumentSync.
        boolean online = ApiRequests.isNetworkAvailable();

        // Detect change
        if (online && !this.wasOnline)
        {
            if (AppConfig.debugMode) Log.d("jdoe", "SyncingAfterOffline");
            // Offline sync and favorites run only after the document sync completes; on error
            // neither runs.
            DocumentSync.syncAll(new DocumentSync.SyncCallback()
            {
                @Override
                public void onError(Throwable error)
                {
                    if (AppConfig.debugMode) Log.d("jdoe", 
                            "MyMaterial.syncAfterOffline failed: " + error);
                }

                @Override
                public void onComplete()
                {
                    // Perform offline data sync
                    new OfflineSync(new OfflineSyncCallback()).runStep();
                    
                    // Sync favorites
                    if (ApiRequests.isNetworkAvailable())
                    {
                        // The network is checked again because it may have dropped while the
                        // document sync was running.
                        FavoritesSync.syncFavorites(null);
                    }
                }
            });
        }

        // Store state
        this.wasOnline = online;

        // Refresh sync menu-button
        this.activity.updateSyncButton();
    }
    
    /**
     * Implementation of {@link OfflineSync.OfflineSyncListener} that is
     * attached during synchronization.
     */
    private final class OfflineSyncCallback implements OfflineSync.OfflineSyncListener
    {
        /**
         * When the offline sync starts, folders, content and the library panel are reloaded;
         * progress only refreshes the view.
         */
        @Override
        public void onSyncStart()
        {
            OfflineSyncReceiver.this.activity.loadFolders();
            OfflineSyncReceiver.this.activity.reloadFolderContent();
            OfflineSyncReceiver.this.activity.getLibraryPanel().refresh();
        }
       
        @Override
        public void onSyncProgress()
        {
            OfflineSyncReceiver.this.activity.getLibraryPanel()
                .refresh();
        }
    }
}
