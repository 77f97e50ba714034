/*
 * Adapts an outer download listener for one DMT scene thumbnail. Progress is passed on to the
 * outer listener when there is one. Success and failure are only logged in debug mode and never
 * forwarded, so the outer listener's result comes from BlockDownloader instead.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.util.Downloader;

final class SceneDownloadListener implements Downloader.DownloadListener {
	SceneDownloadListener(Downloader.DownloadListener listener, DMTScene scene) {
		this.listener = listener;
		this.scene = scene;
	}


	@Override
	public final void onProgress2(long progress, long total) {
		if (listener != null) {
			this.listener.onProgress2(progress, total);
		}
	}


	@Override
	public final void onSuccess() {
		if (AppConfig.debugMode) {
			Log.d("DownloadDMTScene", "Downloaded " + scene);
		}
	}


	@Override
	public final void onFailure() {
		if (AppConfig.debugMode) {
			Log.w("DownloadDMTScene", "Failed to download " + scene);
		}
	}

	final Downloader.DownloadListener listener;
	final DMTScene scene;
}
