/*
 * Runs the download of each block in turn and builds one running byte total from their file sizes.
 * That total drives the optional dialog, whose maximum is totalBytes as given by the caller. The
 * dialog is created in onPreExecute, updated in onProgressUpdate and dismissed in onPostExecute;
 * when it was not created, those steps skip it. The completion runs afterwards in every case.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.app.Activity;
import android.app.ProgressDialog;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.serviceapi.library.BlockDownloader;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the files of academy blocks one after another on a background thread, optionally
 * showing a horizontal dialog in kB of all blocks, then runs the completion on the UI thread.
 * BlockDownloadListener reports the bytes done over all blocks through publishProgress.
 */
final class BlockDownloadTask extends IsolatedAsyncTask<Void, Long, Void> {
	private final Activity activity;
	private final List<Block> blocks;
	private final long totalBytes;
	private final boolean showProgress;
	private final Runnable completion;
	private ProgressDialog progressDialog;

	BlockDownloadTask(Activity activity, List<Block> blocks, long totalBytes, boolean showProgress, Runnable completion) {
		this.activity = activity;
		// Copied so later changes to the caller's list do not alter the run.
		this.blocks = new ArrayList<>(blocks);
		this.totalBytes = totalBytes;
		this.showProgress = showProgress;
		this.completion = completion;
	}

	final void execute() {
		startTask();
	}

	@Override
	protected void onPreExecute() {
		// With no activity, or one finishing, progressDialog stays null and later updates are
		// skipped.
		if (showProgress && activity != null && !activity.isFinishing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setProgressNumberFormat("%,1d kB / %,2d kB");
			progressDialog.setMessage(activity.getString(R.string.loading_wait));
			// Bytes to kB by integer division: 5,242,880 bytes gives a max of 5120.
			progressDialog.setMax((int) (totalBytes / 1024));
			progressDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		long baseBytes = 0;
		for (Block block : blocks) {
			// The listener gets baseBytes, so its reports are totals over all blocks, not per
			// block.
			BlockDownloader.downloadBlock(block, new BlockDownloadListener(this, baseBytes, block.getFileSize(), block));
			baseBytes += block.getFileSize();
			// With blocks of 3000 and 2048 bytes, this publishes 3000 and then 5048, shown as 2 kB
			// and then 4 kB.
			publishProgress(baseBytes);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (progressDialog != null) {
			int kb = (int) (values[0] / 1024);
			// Only moves forward, so a smaller value arriving late never pulls the bar back.
			if (progressDialog.getProgress() < kb) {
				progressDialog.setProgress(kb);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException ignored) {
			}
		}
		// Runs whether or not a dialog was shown; a null completion would throw here.
		completion.run();
	}
}
