/*
 * Handles the backend answer when a document created offline is finally uploaded. The parsed
 * answer is merged into the existing local record, which is saved with its offline-created mark
 * cleared. The document is then downloaded and the UploadCallback learns the outcome, while a
 * failed request goes straight to callback.onError.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.document.PrivateDocumentParser;

import org.json.JSONException;
import org.json.JSONObject;

final class MaterialUploadHandler extends CvpResponseHandler {
	final DocumentSync.UploadCallback callback;
	final PrivateDocument document;
	MaterialUploadHandler(DocumentSync.UploadCallback callback, PrivateDocument document) {
		this.callback = callback;
		this.document = document;
	}

	@Override
	public final void onSuccess(int statusCode, JSONObject response) {
		if (AppConfig.debugMode) logJSON("Response material "+response);
		try {
			// Updating the existing record keeps the same local row, so the entry from
			// getOfflineChanges is resolved rather than duplicated.
			document.update(PrivateDocumentParser.parseDocument(response));
			document.setcreatedWhileOffline(false);
			// The downloaded mark comes from the answer: false for a file, so that isDownloaded()
			// in the runnable reflects this download only; true for a link, which has no download.
			PrivateDocumentDao.update(document);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// As in DocumentSync.uploadFile, the suspended flag is cleared for this download and
		// restored in the runnable; the callback, and with it the next syncNext step, runs only
		// once the download has finished.
		final boolean suspended = DocumentDownloader.suspended;
		DocumentDownloader.suspended = false;

		document.asyncDownload(new Runnable() {
			@Override
			public void run() {
				DocumentDownloader.suspended = suspended;
				if (document.isDownloaded()) {
					callback.onDocument(document);
				} else {
					callback.onError(new RuntimeException("Not downloaded"));
				}
				if (AppConfig.debugMode) Log.i("UPLOAD", "File upload succesful: "+document);
			}
		});
	}

	@Override
	public final void onFailure(Throwable error, String content) {
		if (AppConfig.debugMode) System.err.println(content);
		callback.onError(error);
	}

	@Override
	public final void onFailure(Throwable error, JSONObject JsonError) {
		if (AppConfig.debugMode) System.err.println(JsonError);
		callback.onError(error);
	}
}
