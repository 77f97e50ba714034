/*
 * Reacts to push-sync broadcasts by checking the intent's message text and, when the network is
 * up, refreshing the matching data before reloading the FolderActivity. Client and private
 * messages run a resource sync, then a document download and a live-version refresh. They then
 * reload the folder list (client folders only), the folder content and the library panel. User
 * messages fetch the user's settings and apply them with tags and favorites, then notify the
 * presenter and reload the view. Any other message, or one arriving without network, does nothing.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.DocumentDownloadStep;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;

import org.json.JSONObject;

/**
 * {@link BroadcastReceiver} that is executed when a push-sync message
 * is received.
 */
public final class PushSyncReceiver extends BroadcastReceiver
{
    // Activity for which this receiver is instantiated.
    private FolderActivity activity;
    
    public PushSyncReceiver(FolderActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String message = intent.getStringExtra("message");
        if (AppConfig.debugMode)
        {
            Log.d("ServiceAPI", "Push sync message: " + message);
        }
        
        // The checks run in order and the first match wins. For example, a message containing both
        // Client and Private only syncs client folders.
        if (message.contains("Client"))
        {
            // Without network the message is dropped, not queued, and the return skips the later
            // checks.
            if (ApiRequests.isNetworkAvailable())
            {
                this.syncResource(SyncResourceType.ClientFolder_Resource);
            }
            return;
        }
        if (message.contains("Private"))
        {
            if (ApiRequests.isNetworkAvailable())
            {
                this.syncResource(SyncResourceType.Material_Resource);
            }
            return;
        }
        // Reached only when neither Client nor Private matched; the user fetch needs both a User
        // mention and an available network.
        if (!message.contains("User") || !ApiRequests.isNetworkAvailable())
        {
            return;
        }

        // The reply is handled asynchronously, and only onSuccess is overridden here, so all
        // settings and view updates below happen only in that callback.
        ApiRequests.getWithResponse("user/me", 
                new CvpResponseHandler()
        {
            @Override
            public void onSuccess(int code, JSONObject response)
            {
                logJSON("Response\n" + response);
        
                // Parse the updated user-settings
                UserSettings userSettings = UserSettingsRepo.get();
                // The current settings are loaded, passed to the parser with the response, then
                // written back with update, in that order, so the stored record reflects the
                // parser's changes.
                UserSettingsParser.applyUserSettings(response, userSettings);
                UserSettingsRepo.update(userSettings);
        
                TagParser.markInitialTags(response);
                
                //Sync favourites
                FavoritesSync.restoreFavorites(response);
        
                // The presenter is notified only after settings, tags and favorites were applied
                // from the response, so the reloads that follow see the new data.
                activity.getPresenter().onUserSettingsChanged();
                
                // Reload the folder content
                activity.reloadFolderContent();
                
                // Reload the library panel
                activity.getLibraryPanel().reload();
            }
        });
    }
    
    /**
     * Synchronizes the specified resource-type, downloads its documents
     * and then reloads the folder activity.
     * 
     * @param resourceType Type of resource to synchronize.
     */
    private void syncResource(final SyncResourceType resourceType)
    {
        // Sync the resource
        SyncTask.syncTypes(new SyncTask.SyncCallback<SyncTask>()
        {
            // Only onComplete acts; the error, start and finish callbacks are empty, so a failed
            // sync leaves the view as it was.
            @Override
            public void onComplete()
            {
                // Download documents
                new DocumentDownloadStep().downloadDocuments(
                        activity, new Runnable()
                {
                    // Runs when the download step calls back. Only a client-folder sync reloads
                    // the folder list, while a material sync just logs, and both then refresh live
                    // versions and reload the view.
                    @Override
                    public void run()
                    {
                        // Reload the folder list for client folders
                        if (resourceType.equals(
                                SyncResourceType.ClientFolder_Resource))
                        {
                            PushSyncReceiver.this.activity.loadFolders();
                            if (AppConfig.debugMode)
                            {
                                Log.d("ServiceAPI", 
                                        "Client folder created/updated!");
                            }
                        } else
                        {
                            if (resourceType.equals(
                                    SyncResourceType.Material_Resource))
                            {
                                if (AppConfig.debugMode)
                                {
                                    Log.d("ServiceAPI", "New material added!");
                                }
                            }
                        }
                        
                        // Update versions of live materials
                        LiveVersionUpdater.refreshAll(true);
                        
                        // Reload the active folder
                        PushSyncReceiver.this.activity.reloadFolderContent();
                        // After the content reload, the presenter shows the current folder again
                        // so the visible folder reflects the synced documents.
                        PushSyncReceiver.this.activity.getPresenter().showFolder(
                                PushSyncReceiver.this.activity.getCurrentFolder());
                                                
                        // refresh the view's list
                        PushSyncReceiver.this.activity.getLibraryPanel().getAdapter().load();
                        // The adapter load on the line before comes first, so this refresh redraws
                        // the panel with the freshly loaded items.
                        PushSyncReceiver.this.activity.getLibraryPanel().refresh();
                    }
                }, false);
            }
            
            @Override
            public void onError(Throwable error) {}   
            @Override
            public void onStart() {}
            @Override
            public void onFinish2() {}
            
        }, resourceType);
    }
}
