/*
 * Pushes locally changed client folders to the server and then runs the wider sync. syncAll loads
 * every folder from FolderDao into a FolderSyncQueue, which handles one folder per request
 * according to its dirty state: Insert posts and replaces the local row with the server's copy,
 * Update puts and stores the server copy, and Delete removes the folder. Each request's callback
 * calls processNext again, so the requests run in sequence, and onComplete runs once the list is
 * empty. fullSync chains this with SyncTask.syncAll, the user/me settings request, file category
 * sync and document download. updateFolder sends a single PUT outside the queue, then runs a type
 * sync and document downloads.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.app.Activity;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.AsyncJsonHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.folder.FolderParser;
import com.cynovia.commercial.sales.cvp.serviceapi.serializer.FolderSerializer;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.DocumentDownloadStep;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.FileCategorySync;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folder synchronization.
 */
public final class FolderSync {

    /**
     * Every folder is queued, not only changed ones, and the queue skips folders with no dirty
     * state. The array is copied into an ArrayList because the queue removes from the list, which
     * the fixed-size list from Arrays.asList would not allow.
     */
    public static void syncAll(final Runnable onComplete) {
        List<Folder> folders = new ArrayList<>();

        Folder[] dirtyFolders = FolderDao.getAllFolders();
        folders.addAll(Arrays.asList(dirtyFolders));

        if (AppConfig.debugMode) {
            Log.d("Jordan", "syncAll");
        }

        SyncProcess.log("ClientFolderSync.syncAll(" + folders.size() + ")");
        new FolderSyncQueue(folders, onComplete).processNext();
    }

    /**
     * Listener interface.
     */
    public interface SyncResultListener {
        /**
         * For updateFolder, true means the PUT succeeded, even if the type sync after it failed.
         * false means the PUT itself failed.
         */
        void onResult(boolean success);
    }

    /**
     * When SyncTask.syncAll or user/me fails, onDataReady is the only call, and onSettings and
     * onDone never come. On success, onSettings comes first, and onDataReady is called right after
     * the document download is started. onDone is called from that download's completion.
     */
    public interface FullSyncListener {
        void onDataReady();
        void onSettings(UserSettings settings);
        void onDone();
    }

    /**
     * Order of steps: the folder queue, SyncTask.syncAll, the user/me request, applying the
     * settings, file category sync, and then document download.
     */
    public static void fullSync(final Activity activity, final FullSyncListener listener) {
        syncAll(new Runnable() {
            @Override
            public void run() {
                SyncProcess.log("SyncTask.fullSync");
                SyncTask.syncAll(new SyncTask.SyncCallback<SyncTask>() {
                    @Override
                    public void onStart() {
                        // XXX Do nothing.
                    }

                    @Override
                    public void onComplete() {
                        // With a null activity the chain stops after SyncTask.syncAll, and the
                        // listener gets no call at all.
                        if (activity != null) {
                            ApiRequests.getWithResponse("user/me", new CvpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject jsonObject) {
                                    logJSON("Response\n" + jsonObject);

                                    // The stored settings are updated in place from the response
                                    // and written back with replace before the listener receives
                                    // them.
                                    final UserSettings settings = UserSettingsRepo.get();
                                    UserSettingsParser.applyUserSettings(jsonObject, settings);
                                    UserSettingsRepo.replace(settings);

                                    listener.onSettings(settings);

                                    new FileCategorySync().syncFileCategories(new Runnable() {
                                        @Override
                                        public void run() {
                                            new DocumentDownloadStep().downloadDocuments(activity, new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onDone();
                                                }
                                            }, false);

                                            // Called after the document download has been started,
                                            // not when it ends; onDone marks the end.
                                            listener.onDataReady();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                                    // Both failure overloads end the same way, with only
                                    // onDataReady.
                                    super.onFailure(throwable, errorResponse);
                                    listener.onDataReady();
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    super.onFailure(throwable);
                                    listener.onDataReady();
                                }

                            });
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        listener.onDataReady();
                    }

                    @Override
                    public void onFinish2() {
                        // XXX Do nothing.
                    }

                }
                );
            }
        });
    }

    /**
     * Sends the PUT straight away, without going through the queue or checking the folder's dirty
     * state. The JSON is built on a FolderRequestTask from a refreshed copy of the folder, and
     * isUpdate true selects the PUT form.
     */
    public static void updateFolder(final Folder folder, final SyncResultListener listener) {
        if (AppConfig.debugMode) {
            Log.d("Jordan", "updateFolder " + folder);
        }

        new FolderRequestTask(new JsonCallback() {
            @Override
            public void accept(JSONObject json) {
                // The timestamp is in whole seconds and is taken when the request is sent, not
                // when the reply arrives; for example, 1234567 ms gives 1234.
                final long timestamp = System.currentTimeMillis() / 1000;

                ApiRequests.putJson("clientFolder/" + folder.getId(), json, new AsyncJsonHandler() {
                    // These fields shadow the outer folder parameter. They are filled from the
                    // server response in processInBackground and read in finish, and folder stays
                    // null if parsing throws.
                    Folder folder;
                    AbstractDocument[] documents;

                    @Override
                    public void onStart() {
                        // XXX Do nothing.
                    }

                    @Override
                    public void processInBackground(JSONObject json) {
                        logJSON("Response:\n" + json);

                        try {
                            folder = FolderParser.parse(json);
                            FolderDao.updateFolderWithSync(folder, timestamp);
                            documents = folder.dbGetDocuments();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onBackgroundDone() {
                        // Both outcomes of the type sync report true, because the PUT itself has
                        // already succeeded by this point.
                        SyncTask.syncTypes(new SyncTask.SyncCallback<SyncTask>() {
                            @Override
                            public void onComplete() {
                                finish(true);
                            }

                            @Override
                            public void onError(Throwable t) {
                                finish(true);
                            }
                        }, SyncResourceType.ClientFolder_Resource);
                    }

                    // Documents are downloaded only when a server folder was parsed. The listener
                    // receives the result either way.
                    public void finish(boolean isSuccess) {
                        if (folder != null) {
                            DocumentBatchDownloader.downloadAll(documents);
                        }

                        listener.onResult(isSuccess);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        // A failed PUT reports false, whether the error body came as text or as
                        // JSON.
                        super.onFailure(throwable, s);
                        finish(false);
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        super.onFailure(throwable, jsonObject);
                        finish(false);
                    }

                });
            }
        }, true).start(folder);
    }

    /**
     * Builds the request JSON in doInBackground and hands it to the callback in onPostExecute.
     * isUpdate chooses between the PUT and POST serialization.
     */
    private static final class FolderRequestTask extends IsolatedAsyncTask<Folder, Void, JSONObject> {
        private JsonCallback callback;
        private boolean isUpdate;

        public FolderRequestTask(JsonCallback callback, boolean isUpdate) {
            this.callback = callback;
            this.isUpdate = isUpdate;
        }

        private JSONObject buildFolderJson(Folder... folders) {
            // Only the first argument is used, so an empty argument array throws here.
            Folder folder = folders[0];

            // Refresh the folder from the database, since it may have changed in the mean time.
            FolderDao.refreshFolder(folder);

            return isUpdate ? FolderSerializer.toPutJson(folder) : FolderSerializer.toPostJson(folder);
        }

        @Override
        protected JSONObject doInBackground(Folder... params) {
            return buildFolderJson(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (callback != null) {
                callback.accept(jsonObject);
            }
        }
    }

    /**
     * The queue consumes the list passed in from the front and empties it as it goes. Each
     * processNext call starts at most one request and returns, and that request's callback calls
     * processNext for the next folder.
     */
    static final class FolderSyncQueue {
        private List<Folder> folders;
        private Runnable onComplete;

        public FolderSyncQueue(List<Folder> folders, Runnable onComplete) {
            this.folders = folders;
            this.onComplete = onComplete;
        }

        public void processNext() {
            // Folders with no dirty state match none of the branches, so the loop moves on without
            // a request. For example, with [clean, Update, clean], the first is skipped, the
            // second starts a PUT and returns, and the third is handled on the next call.
            while (!folders.isEmpty()) {
                // Take the first folder from the todo list for processing.
                final Folder folder = folders.remove(0);

                // Refresh the folder from the database, since it may have changed in the mean time.
                FolderDao.refreshFolder(folder);

                // Insert advances the queue from onFinish, so the queue moves on whether or not
                // the POST succeeded.
                if (folder.getDirtyState() == SyncOperation.Insert) {
                    // Create a new folder.
                    new FolderRequestTask(new JsonCallback() {
                        @Override
                        public void accept(JSONObject json) {
                            ApiRequests.postJson("clientFolder", json, new AsyncJsonHandler() {
                                @Override
                                public void processInBackground(JSONObject json) {
                                    logJSON("onSuccess: " + json);

                                    Folder newFolder = null;
                                    try {
                                        newFolder = FolderParser.parse(json);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    // The local row is deleted before the parsed server folder is
                                    // created, so the server version replaces the local folder
                                    // instead of sitting alongside it.
                                    FolderDao.deleteFolderWithSync(folder);
                                    FolderDao.createFolderWithSync(newFolder);
                                }

                                @Override
                                public void onBackgroundDone() {
                                    // XXX Do nothing.
                                }

                                @Override
                                public void onFinish() {
                                    processNext();
                                }
                            });
                        }
                    }, false).start(folder);
                    return;
                } else if (folder.getDirtyState() == SyncOperation.Update) {
                    // Update an existing folder.
                    new FolderRequestTask(new JsonCallback() {
                        @Override
                        public void accept(JSONObject json) {
                            // Seconds at send time, used as the sync timestamp for the server
                            // copy.
                            final long timestamp = System.currentTimeMillis() / 1000L;
                            ApiRequests.putJson("clientFolder/" + folder.getId(), json, new AsyncJsonHandler() {
                                @Override
                                public void processInBackground(JSONObject json) {
                                    logJSON("onSuccess:\n" + json);
                                    // The local dirty flag is cleared and saved first, and only
                                    // then is the server copy applied with the send-time
                                    // timestamp.
                                    folder.clearDirtyState();
                                    FolderDao.updateFolder(folder);

                                    Folder newFolder = null;
                                    try {
                                        newFolder = FolderParser.parse(json);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    FolderDao.updateFolderWithSync(newFolder, timestamp);
                                }

                                @Override
                                public void onFinish() {
                                    // XXX Do nothing.
                                }

                                @Override
                                public void onBackgroundDone() {
                                    // Updates advance the queue from onBackgroundDone rather than
                                    // onFinish, and from a failure, which leaves the folder dirty.
                                    processNext();
                                }

                                @Override
                                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(throwable, errorResponse);
                                    processNext();
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    super.onFailure(throwable);
                                    processNext();
                                }
                            });
                        }
                    }, true).start(folder);
                    return;
                } else if (folder.getDirtyState() == SyncOperation.Delete) {
                    // The local row is removed only on success. onFinish advances the queue either
                    // way, so a failed delete leaves the folder's dirty state unchanged.
                    ApiRequests.delete("clientFolder/" + folder.getId(), new CvpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            logJSON("onSuccess:\n" + response);
                            folder.clearDirtyState();
                            FolderDao.deleteFolderWithSync(folder);
                        }

                        @Override
                        public void onFinish() {
                            processNext();
                        }

                    });
                    // Each branch returns after starting its request, so the loop cannot start a
                    // second request before the callback calls processNext.
                    return;
                }
            }

            // Reached only by the call that finds the list empty, including the first call when
            // there are no folders at all.
            onComplete.run();
        }
    }

    /**
     * Quick and dirty inline callback.
     */
    interface JsonCallback {
        void accept(JSONObject json);
    }
}
