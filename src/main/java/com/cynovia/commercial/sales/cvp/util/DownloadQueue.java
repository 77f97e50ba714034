/*
 * One shared instance starts a background pass over the blocks not yet downloaded and marks each
 * block as downloaded when its download succeeds. The running flag, guarded by the instance lock,
 * keeps passes from overlapping.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.serviceapi.library.BlockDownloader;

/**
 * Downloads, one after another in the background, the academy blocks not yet downloaded. A start
 * while a run is going on is ignored.
 */
public final class DownloadQueue {

    public static final DownloadQueue instance = new DownloadQueue();

    private boolean running;

    public synchronized void start() {
        if (running) return;
        // The flag is set before the task is handed off and cleared in finally under the same
        // lock, so even a failing pass lets a later start run.
        running = true;
        IsolatedAsyncTask.runOnDefaultExecutor(() -> {
            try {
                for (final Block block : BlockDao.getNotDownloaded()) {
                    BlockDownloader.downloadBlock(block, new Downloader.DownloadListener() {
                        @Override
                        public void onProgress2(long done, long total) {
                        }

                        @Override
                        public void onSuccess() {
                            block.dbSetDownloaded();
                        }

                        @Override
                        public void onFailure() {
                            // dbSetDownloaded is not called here, so this block is not marked.
                            Log.w("DownloadQueue", "Failed to download " + block);
                        }
                    });
                }
            } finally {
                synchronized (DownloadQueue.this) {
                    running = false;
                }
            }
        });
    }
}
