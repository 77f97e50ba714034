/*
 * Fetches the HSSE list from the server, stores it through a bulk batch and downloads the file
 * resources it refers to. As a sync step it skips UIB users and offline devices, and each handled
 * outcome ends in proceed(), which picks the next step by user type. syncHsse is a standalone
 * refresh that wipes stored HSSE tables and files before reloading, and it tracks its progress in
 * the static running flag that isSyncing reports. Both paths share downloadResources, which
 * fetches files on a background AsyncTask and runs a callback when the loop ends.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parser.hsse.HsseParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.util.VersionedFileName;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HsseSync extends SyncStep {
    /**
     * Written from the syncHsse callbacks and read by isSyncing, and volatile makes a write on one
     * thread visible to readers on another; performStep never sets it.
     */
    private static volatile boolean running = false;

    @Override
    protected final void performStep() {
        // UIB users and offline devices skip the request and go straight to proceed().
        if (ApiRequests.isNetworkAvailable() &&
            !callback.getSettings().isUIBUser()) {
            final BulkBatch bulkBatch = new BulkBatch();
            ApiRequests.getWithResponse("hsse", new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONArray response) {
                    logJSON("Response hsse\n" + response);
                    Hsse hsseItem = null;
                    // Items are only queued here, and the batch is executed after the loop.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject hsseJson = response.getJSONObject(i);
                            hsseItem = HsseParser.parse(hsseJson);
                            // The empty check runs for each element: an empty repository means
                            // create, otherwise update with 0L.
                            if (HsseRepository.isEmpty())
                                hsseItem.syncCreate(bulkBatch);
                            else
                                hsseItem.syncUpdate(bulkBatch, 0L);
                        } catch (JSONException e) {
                            Log.e(SyncProcess.TAG, "Hsse sync failed", e);
                            // A JSON error stops the loop and returns without executing the batch,
                            // so none of this response is saved.
                            proceed();
                            return;
                        }
                    }
                    if (hsseItem != null) {
                        // Resources are taken from hsseItem as the loop left it, which is the
                        // element parsed last.
                        List<VersionedFileName> resourcesToDownload = hsseItem.getResourcesToDownload();
                        try {
                            bulkBatch.execute();
                        } catch (SQLException e) {
                            Log.e(SyncProcess.TAG, "Hsse sync failed", e);
                            proceed();
                            return;
                        }
                        // Progress display is on here, and proceed() runs only when
                        // downloadResources calls back, so the next step waits for the downloads.
                        downloadResources(callback.getActivity(), true, resourcesToDownload,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        proceed();
                                    }
                                });
                    } else {
                        proceed();
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(Throwable error, JSONObject errorResponse) {
                    super.onFailure(error, errorResponse);
                    // A failed request still advances the sync.
                    proceed();
                }
            });
        } else {
            proceed();
        }
    }

    /**
     * Single exit for every outcome of performStep, so the branch by user type lives in one place.
     */
    private void proceed() {
        if (callback.getSettings().isAcademyUser()) {
            chainStep(new SaleStageSyncStep());
        } else {
            callback.startSync();
        }
    }

    @Override
    protected final String getStepName() {
        return HsseSync.class.getSimpleName();
    }

    /**
     * When offline, or when resources is null or empty, callback runs at once without a task, so
     * callers can pass their list unchecked. Otherwise each file is handed to Downloader in the
     * background, and callback runs from onPostExecute on the main thread after the loop.
     */
    public static void downloadResources(Activity activity, final boolean showProgress, final List<VersionedFileName> resources, final Runnable callback) {
        if (ApiRequests.isNetworkAvailable()) {
            if (resources != null && resources.size() > 0) {
                final int totalCount = resources.size();

                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (final VersionedFileName fileName : resources) {
                            if (AppConfig.debugMode) {
                                // Debug builds log each file that is not already in HSSE storage
                                // under its name and version.
                                if (!StorageFiles.getFileFromHsseStorage(fileName.getFileName(), fileName.getVersion()).exists()) {
                                    Log.w("hsseSync", "" + fileName.getFileName() + " not here.");
                                }
                            }
                            Downloader.downloadHsseWithListener(fileName, new Downloader.DownloadListener() {
                                @Override
                                public void onSuccess() {
                                    if (showProgress) {
                                            publishProgress(totalCount - resources.size());
                                    }
                                    if (AppConfig.debugMode) {
                                        Log.d("DownloadHsseResource", "Downloaded " + fileName.getTitle());
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    // A failed download removes whatever file is stored under that
                                    // name.
                                    StorageFiles.deleteHsseFile(fileName.getFileName());
                                    if (showProgress) {
                                        publishProgress(totalCount - resources.size());
                                    }
                                    if (AppConfig.debugMode) {
                                        Log.w("DownloadHsseResource", "Failed to download " + fileName.getTitle());
                                    }
                                }

                                @Override
                                public void onProgress2(long diff, long total) {

                                }
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer[] values) {
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        callback.run();
                    }
                }.execute();
            } else {
                callback.run();
            }
        } else {
            callback.run();
        }
    }

    /**
     * Sets running before the request so that isSyncing reports true while the request is in
     * flight, and every handled outcome below clears it again.
     */
    public static void syncHsse(final Activity activity) {
        if (ApiRequests.isNetworkAvailable()) {
            running = true;
            final BulkBatch bulkBatch = new BulkBatch();
            ApiRequests.getWithResponse("hsse", new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONArray response) {
                    logJSON("Response hsse\n" + response);
                    // A missing or empty list returns before anything is cleared, so the stored
                    // HSSE data is kept.
                    if (response == null || (response != null && response.length() == 0)) {
                        running = false;
                        return;
                    }
                    // From here the old tables and files are wiped before the new items are
                    // parsed, so a later parse or SQL error clears running, rethrows and leaves
                    // the store empty.
                    DatabaseManager.clearHsseTables();

                    // Delete hsse file from storage
                    if (AppConfig.debugMode) {
                        Log.d("deleteHsse", "Before");
                        // The directory listings before and after clearHsseFiles are only logged
                        // in debug mode.
                        File yourDir = activity.getDir("hsse", Activity.MODE_PRIVATE);
                        for (File f : yourDir.listFiles()) {
                            Log.d("deleteHsse", f.getName());
                        }
                    }

                    StorageFiles.clearHsseFiles();

                    if (AppConfig.debugMode) {
                        Log.d("deleteHsse", "After");

                        File yourDir = activity.getDir("hsse", Activity.MODE_PRIVATE);

                        for (File f : yourDir.listFiles()) {
                            Log.d("deleteHsse", f.getName());
                        }
                    }


                    Hsse hsseItem = null;
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject hsseJson = response.getJSONObject(i);
                            hsseItem = HsseParser.parse(hsseJson);
                            if (HsseRepository.isEmpty())
                                hsseItem.syncCreate(bulkBatch);
                            else
                                hsseItem.syncUpdate(bulkBatch, 0L);
                        } catch (JSONException e) {
                            running = false;
                            throw new RuntimeException(e);
                        }
                    }

                    if (hsseItem != null) {
                        List<VersionedFileName> resourcesToDownload = hsseItem.getResourcesToDownload();

                        try {
                            bulkBatch.execute();
                        } catch (SQLException e) {
                            running = false;
                            throw new RuntimeException(e);
                        }
                        // Progress display is off here, and running stays true until the downloads
                        // finish and this Runnable clears it.
                        downloadResources(activity, false, resourcesToDownload, new Runnable() {
                            @Override
                            public void run() {
                                running = false;
                            }
                        });
                    } else {
                        running = false;
                    }
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(Throwable error, JSONObject errorResponse) {
                    super.onFailure(error, errorResponse);
                    running = false;
                }
            });
        } else {
            running = false;
        }
    }

    /**
     * True from the start of syncHsse until its request, batch and downloads are done or have
     * failed.
     */
    public static boolean isSyncing() {
        return running;
    }

}
