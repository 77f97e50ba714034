/*
 * Downloads documents and their thumbnails, either in the background with progress sent to
 * registered listeners, or synchronously with one listener supplied by the caller.
 * downloadInBackground records the document in a shared in-progress list and runs downloadContent
 * on an executor. Its two inner listeners turn byte counts into percentages for onProgressUpdate,
 * and onPostExecute removes the document from the list again. downloadContent picks a path by
 * document type: direct files go through Downloader, while discovery sheets, value calculators and
 * demo tools use their own download methods. The listener list, the in-progress list and the
 * suspended flag are static and shared by every caller.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public final class DocumentDownloader {

    /**
     * Receives whole-number percentages and a completion callback; onDownloaded comes from
     * notifyDownloaded, which the background path calls from its document listener's onSuccess.
     */
    public interface DownloadListener {
        public void onProgress(AbstractDocument document, int percents);
        public void onDownloaded(AbstractDocument document);
    }

    /**
     * Wrapped as synchronized lists because background tasks and callers can touch them at the
     * same time.
     */
    private static List<DownloadListener> listeners =
            Collections.synchronizedList(new ArrayList<DownloadListener>());
    /**
     * Documents with a background download in flight; an entry is added before its task is
     * scheduled and removed in onPostExecute, and isDownloading reads this list.
     */
    private static List<AbstractDocument> downloading =
            Collections.synchronizedList(new ArrayList<AbstractDocument>());

    /**
     * While true, downloadInBackground returns at once without starting a task or running
     * onComplete; downloadWithListener does not check it.
     */
    public static boolean suspended = false;

    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates a snapshot array, so a listener may add or remove itself inside onDownloaded
     * without disturbing the loop.
     */
    public static void notifyDownloaded(AbstractDocument document) {
        for (DownloadListener l : listeners.toArray(new DownloadListener[listeners.size()])) {
            l.onDownloaded(document);
        }
    }

    public static void downloadInBackground(final AbstractDocument document,
            final Runnable onComplete) {
        if (suspended) {
            return;
        }
        // A repeat request while the document is still listed returns without queuing anything and
        // without running its own onComplete; only the first request's task calls back.
        if (downloading.contains(document)) {
            return;
        }
        // Added before the task is scheduled, so a second call that arrives before the task starts
        // still sees the document as in progress.
        downloading.add(document);
        // keeps the caller's stack so it can be attached to a failure in the background
        final Exception trace = new Exception("");
        final IsolatedAsyncTask task = new IsolatedAsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    DocumentDownloader.downloadContent(document, documentListener,
                            thumbnailListener);
                } catch (RuntimeException e) {
                    // Walks to the deepest cause and attaches the captured caller trace below it,
                    // so the rethrown exception shows both where it failed and who asked for the
                    // download.
                    Throwable rootCause = e;
                    while (rootCause.getCause() != null) {
                        rootCause = rootCause.getCause();
                    }
                    try {
                        // initCause throws if that cause was already set, for instance by a
                        // constructor taking a cause; that failure is swallowed and the original
                        // exception is rethrown as is.
                        rootCause.initCause(trace);
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                int progress = (Integer) values[0];
                DownloadListener[] copy =
                        listeners.toArray(new DownloadListener[listeners.size()]);
                for (DownloadListener l : copy) {
                    l.onProgress(document, progress);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Clearing the entry first lets the document be requested again, and onComplete
                // then sees isDownloading as false.
                downloading.remove(document);
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            // When thumbnails exist, the main file fills the 15 to 100 percent range, above the
            // thumbnails' 0 to 15.
            private Downloader.DownloadListener documentListener = new Downloader.DownloadListener() {
                // Starts at 0, so an initial 0 percent is never published; only changes go out.
                private int lastProgress;

                @Override
                public void onSuccess() {
                    notifyDownloaded(document);
                    if (AppConfig.debugMode) {
                        Log.d("DownloadDocument", "Downloaded " + document);
                    }
                }

                @Override
                public void onProgress2(long downloaded, long total) {
                    int progress;
                    if (document.hasThumbnails()) {
                        // Example: 50 of 200 bytes with thumbnails gives 15 + 4250 / 200 = 15 + 21
                        // = 36 in long integer arithmetic, and without thumbnails 100 * 50 / 200 =
                        // 25; a total of 0 reports 0 rather than dividing by zero.
                        progress = total == 0
                                ? 0
                                : (int) (15 + 85 * downloaded / total);
                    } else {
                        progress = total == 0
                                ? 0
                                : (int) (100 * downloaded / total);
                    }
                    if (lastProgress == progress) {
                        return;
                    }
                    publishProgress(progress);
                    lastProgress = progress;
                }

                @Override
                public void onFailure() {
                    // A failure only logs and notifies no DownloadListener, so onDownloaded never
                    // fires for this document.
                    if (AppConfig.debugMode) {
                        Log.w("DownloadDocument", "Failed to download " + document);
                    }
                }
            };

            // One instance is shared by all three thumbnail downloads; completedSteps counts
            // finished files, so each file fills its own 5 percent slice.
            private Downloader.DownloadListener thumbnailListener = new Downloader.DownloadListener() {
                private int completedSteps;
                private int lastProgress;

                @Override
                public void onSuccess() {
                }

                @Override
                public void onProgress2(long downloaded, long total) {
                    // each finished file adds 5 percent
                    int progress = total == 0
                            ? 5 * completedSteps
                            : (int) (5 * completedSteps + 5 * downloaded / total);
                    // Example: halfway through the second file at 50 of 100 bytes, completedSteps
                    // is 1 and progress is 5 + 250 / 100 = 7.
                    if (lastProgress != progress) {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                    // A report of downloaded equal to total marks the file as finished, including
                    // a report of 0 of 0.
                    if (downloaded == total) {
                        completedSteps++;
                    }
                }

                @Override
                public void onFailure() {
                }
            };

        };
        task.executeOnExecutor(IsolatedAsyncTask.parallelExecutor);
    }

    /**
     * Runs on the calling thread with no thumbnail listener; it skips the suspended flag and the
     * in-progress list, so isDownloading does not report it.
     */
    public static void downloadWithListener(AbstractDocument document,
            Downloader.DownloadListener listener) {
        downloadContent(document, listener, null);
    }

    private static void downloadContent(AbstractDocument document,
            Downloader.DownloadListener listener,
            Downloader.DownloadListener thumbnailListener) {
        if (document.isDownloadDirectly()) {
            File dataFile = document.getDataFile();
            // A null data file ends the call with no listener callback at all.
            if (dataFile == null) {
                return;
            }
            if (AppConfig.debugMode) {
                Log.d("DownloadDocument", "Downloading " + document);
            }
            // YouTube and plain links have no file to fetch, but public versions still get their
            // thumbnails.
            if (!document.isYoutubeLink() && !document.isNormalLink()) {
                Downloader.downloadDocument(document, dataFile, listener);
            }
            if (document.isPublicDocumentVersion()) {
                downloadThumbnails(document.asPublicDocumentVersion(), thumbnailListener);
            }
            return;
        }
        // Other documents are treated as public versions: discovery sheets and value calculators
        // get no listener while they download, and unknown kinds return with no callback.
        PublicDocumentVersion publicDocument = document.asPublicDocumentVersion();
        if (publicDocument.isDiscoverySheet()) {
            DiscoverySheet.download(publicDocument, null);
        } else if (publicDocument.isValueCalculator()) {
            ValueCalculator.download(publicDocument, null);
        } else if (publicDocument.isDemoTool()) {
            DemoTool.download(publicDocument, null, listener);
            downloadThumbnails(publicDocument, thumbnailListener);
        } else {
            return;
        }
        // The listener then receives a full-size progress report, which the background mapping
        // turns into 100 percent unless the size is 0, followed by onSuccess.
        if (listener != null) {
            listener.onProgress2(publicDocument.getDownloadSize(), publicDocument.getDownloadSize());
            listener.onSuccess();
        }
    }

    public static boolean isDownloading(AbstractDocument document) {
        return downloading.contains(document);
    }

    /**
     * Fetches each of the small, medium and large images only when its file is missing, so sizes
     * already on disk send no progress and do not advance the thumbnail step count.
     */
    private static void downloadThumbnails(PublicDocumentVersion document,
            Downloader.DownloadListener listener) {
        if (!StorageFiles.getDocumentImageFile(document, "small").exists()) {
            Downloader.downloadWithRetry(document.getSmallThumbnailURL(),
                    StorageFiles.getDocumentImageFile(document, "small"), listener);
        }
        if (!StorageFiles.getDocumentImageFile(document, "medium").exists()) {
            Downloader.downloadWithRetry(document.getMediumThumbnailURL(),
                    StorageFiles.getDocumentImageFile(document, "medium"), listener);
        }
        if (!StorageFiles.getDocumentImageFile(document, "large").exists()) {
            Downloader.downloadWithRetry(document.getLargeThumbnailURL(),
                    StorageFiles.getDocumentImageFile(document, "large"), listener);
        }
    }

}
