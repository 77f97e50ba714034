/*
 * Turns one block's download progress into a position within the combined byte total of all blocks
 * and reports it to its BlockDownloadTask. On success it marks the block downloaded in the
 * database.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.util.Downloader;

final class BlockDownloadListener implements Downloader.DownloadListener
{
	final BlockDownloadTask task;
	final long baseBytes;
	final long blockBytes;
	final Block block;

	BlockDownloadListener(BlockDownloadTask task, long baseBytes, long blockBytes, Block block)
	{
		this.task = task;
		this.baseBytes = baseBytes;
		this.blockBytes = blockBytes;
		this.block = block;
	}

	@Override
	public final void onProgress2(long bytesWritten, long totalSize)
	{
		// Maps this block's own progress onto the overall total. With baseBytes 5000, blockBytes
		// 2000 and 500 of 1000 bytes written, current is 5000 + 2000 * 500 / 1000 = 6000. A zero
		// totalSize reports 0.
		long current = totalSize != 0 ? baseBytes + blockBytes * bytesWritten / totalSize : 0;
		task.publishProgress(new Long[]{current});
	}

	@Override
	public final void onSuccess()
	{
		block.dbSetDownloaded();

		if (AppConfig.debugMode)
		{
			Log.d("DownloadBlock", "Downloaded " + String.valueOf(block));
		}
	}

	@Override
	public final void onFailure()
	{
		if (AppConfig.debugMode)
		{
			Log.w("DownloadBlock", "Failed to download " + String.valueOf(block));
		}
	}
}
