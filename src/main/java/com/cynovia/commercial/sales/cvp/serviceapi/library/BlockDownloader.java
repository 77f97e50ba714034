/*
 * Fetches the local copies for one academy block. The preview image is deleted and downloaded
 * again without a listener. The block's content is downloaded only when the block is flagged for
 * direct download; otherwise the block is just marked as downloaded in the database. For DMT
 * blocks each scene thumbnail is fetched through a SceneDownloadListener that passes progress on
 * to the caller's listener.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.academy.DMTDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class BlockDownloader {

	public static void downloadBlock(Block block, Downloader.DownloadListener listener) {
		if (StorageFiles.getBlockPreviewFile(block).exists()) {
			StorageFiles.getBlockPreviewFile(block).delete();
		}
		Downloader.downloadWithRetry(block.getLargeThumbnailURL(), StorageFiles.getBlockPreviewFile(block), null);

		if (block.isDownloadDirectly()) {
			File targetFile = block.getDataFile();
			// With no data file nothing is downloaded and the listener is never called.
			if (targetFile != null) {
				if (AppConfig.debugMode) {
					Log.d("DownloadBlock", "Downloading " + block);
				}

				String url = block.getUrl();

				// Block type 2 is a plain file, type 8 a DMT with scenes
				if (block.getTypeId() == 2) {
					Downloader.downloadWithRetry(url, targetFile, listener);
				} else if (block.getTypeId() == 8) {
					DMT dmt = block.getDMT();

					// Force object refresh
					try {
						// Reloads the DMT from the database before its scenes are read; a
						// SQLException surfaces as a RuntimeException.
						DMTDao.getDao().refresh(dmt);
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}

					if (dmt != null && dmt.getScenes() != null) {
						for (DMTScene s : dmt.getScenes()) {
							Downloader.downloadWithRetry(s.getPreviewUrl(), s.getThumbnailFile(), new SceneDownloadListener(listener, s));
						}
						// Success is reported after the loop has issued every scene download; the
						// result of each scene only reaches the log.
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				}
			}
			return;
		} else {
			block.dbSetDownloaded();
		}
	}

	public static boolean enabled = false;

	private static List<Object> pending = new ArrayList<Object>();
	private static List<Block> blocks = new ArrayList<Block>();
}
