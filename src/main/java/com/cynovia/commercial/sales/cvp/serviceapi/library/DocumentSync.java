/*
 * Pushes the user's private documents to the backend "material" endpoint, or keeps them locally
 * when no network is available. uploadFile, shareLink and deleteDocument each check the network
 * first. Online, they call the API and report through an UploadCallback from the response handler.
 * Offline, they write or flag the local PrivateDocument record and call back at once. syncAll
 * later replays records changed offline one at a time through syncNext, which reuses
 * deleteDocument and MaterialUploadHandler.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.document.PrivateDocumentParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentSync {

	
	/**
	 * Receives the outcome of one upload, link share or delete: onDocument with the resulting
	 * record, or onError with the cause.
	 */
	public static interface UploadCallback {
		void onError(Throwable t);
		void onDocument(PrivateDocument doc);
	}
	
	/**
	 * Online, the parsed answer either refreshes an existing record with the same backend id or is
	 * stored as a new one, and the document is downloaded before the callback fires. Offline, a
	 * local record is created from the file name and the file is copied into place so it can be
	 * sent later and opened now.
	 */
	public static void uploadFile(File file, final UploadCallback callback) {
		if (ApiRequests.isNetworkAvailable()) {
			ApiRequests.postFile("material", file, file.getName(), new CvpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					if (AppConfig.debugMode) logJSON("Response "+response);
					final PrivateDocument document;
					try {
						document = PrivateDocumentParser.parseDocument(response);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					if (AppConfig.debugMode) Log.d("jdoe", "onSuccess "+document);
					// A record with this backend id may already exist locally; it is then
					// refreshed and its offline-created mark cleared instead of a second row being
					// inserted.
					PrivateDocument otherId = PrivateDocumentDao.getByBackendId(document.getBackendId());
					
					if (otherId != null) {
						try {
							otherId.update(PrivateDocumentParser.parseDocument(response));
							otherId.setcreatedWhileOffline(false);
							PrivateDocumentDao.update(otherId);
							if (AppConfig.debugMode) Log.d("jdoe", "onSuccess otherDoc "+otherId);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					} else {
						PrivateDocumentDao.create(document);
					}
					
					// The static suspended flag is saved and set false before asyncDownload, then
					// restored in the completion runnable, so this download is started whatever
					// the flag was and the earlier value holds again afterwards.
					final boolean suspended = DocumentDownloader.suspended;
					DocumentDownloader.suspended = false;
					document.asyncDownload(new Runnable() {
						@Override
						public void run() {
							DocumentDownloader.suspended = suspended;
							// A document that ends up not downloaded is reported through onError
							// even though the upload itself succeeded.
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
				public void onFailure(Throwable error, String content) {
					if (AppConfig.debugMode) System.err.println(content);
					callback.onError(error);
				}

				@Override
				public void onFailure(Throwable error, JSONObject JsonError) {
					if (AppConfig.debugMode) System.err.println(JsonError);
					callback.onError(error);
				}

			});
		} else {
			// The record is stored first, then the file is copied to the upload dir under
			// titleNoId.extension and to the record's data file; only after both copies succeed is
			// it marked downloaded and reported. An IOException is rethrown unchecked with the
			// record already stored.
			PrivateDocument newDoc = PrivateDocument.createFile(file.getName());
			PrivateDocumentDao.create(newDoc);
			
			if(AppConfig.debugMode) Log.d("jdoe", "shared offline: " + newDoc);
			
			try {
				StorageFiles.copyFile(file, new File(StorageFiles.getUploadDir(), newDoc.getTitleNoId()+"."+newDoc.getExtension()));
				StorageFiles.copyFile(file, newDoc.getDataFile());
				newDoc.dbSetDownloaded();
				callback.onDocument(newDoc);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}



	/**
	 * Online, the link is sent as JSON with external_link and title. Offline, the link is stored
	 * locally with its title.
	 */
	public static void shareLink(String url, String title, final UploadCallback callback) {
		if (ApiRequests.isNetworkAvailable()) {
			ApiRequests.postJson("material", linkJson(url, title), new CvpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					if (AppConfig.debugMode) logJSON("Response "+response);
					final PrivateDocument document;
					try {
						document = PrivateDocumentParser.parseDocument(response);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					// Links have no file to fetch, so the new record is marked downloaded at once
					// instead of going through asyncDownload.
					PrivateDocumentDao.create(document);
					document.dbSetDownloaded();
					callback.onDocument(document);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					if (AppConfig.debugMode) System.err.println(content);
					callback.onError(error);
				}

				@Override
				public void onFailure(Throwable error, JSONObject JsonError) {
					if (AppConfig.debugMode) System.err.println(JsonError);
					callback.onError(error);
				}

			});
		} else {
			PrivateDocument newDoc = PrivateDocument.createURL(url);
			newDoc.setTitle(title);
			PrivateDocumentDao.create(newDoc);
			callback.onDocument(newDoc);
		}
	}

	/**
	 * Builds the body used by shareLink and by syncNext when replaying an offline link; only the
	 * put calls can raise the JSONException, which is rethrown unchecked.
	 */
	private static JSONObject linkJson(String url, String title) {
		JSONObject json = new JSONObject();
		try {
			json.put("external_link", url);
			json.put("title", title);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * Online, material/<backendId> is deleted, and on success the local row is kept but marked
	 * deleted with operation DELETE and its offline-delete mark cleared. Offline, only the
	 * offline-delete mark is saved so syncNext can replay the delete, and the callback fires
	 * immediately.
	 */
	public static void deleteDocument(final PrivateDocument document, final UploadCallback callback) {
		if (ApiRequests.isNetworkAvailable()) {
			ApiRequests.delete("material/"+document.getBackendId(), new CvpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String response) {
					if (AppConfig.debugMode) logJSON("Response "+response);
					document.setDeleted();
					document.setOperation(SyncAction.DELETE);
	         		document.setDeleteddWhileOffline(false);
	         		PrivateDocumentDao.update(document);
	         		callback.onDocument(document);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// Unlike the upload handlers, these failure overrides also run the base
					// handler's onFailure before reporting.
					super.onFailure(error, content);
					if (AppConfig.debugMode) System.err.println(content);
					callback.onError(error);
				}

				@Override
				public void onFailure(Throwable error, JSONObject JsonError) {
					super.onFailure(error, JsonError);
					if (AppConfig.debugMode) System.err.println(JsonError);
					callback.onError(error);
				}
			});
		} else {
			document.setDeleteddWhileOffline(true);
     		PrivateDocumentDao.update(document);
     		callback.onDocument(document);
		}
	}
	
	public static interface SyncCallback {
		void onComplete();
		void onError(Throwable t);
	}
	
	/**
	 * Does nothing without a network, and neither callback method is called then. The array is
	 * copied into an ArrayList because syncNext removes from its front, which the fixed-size
	 * Arrays.asList list does not allow.
	 */
	public static void syncAll(final SyncCallback callback) {
		if (ApiRequests.isNetworkAvailable()) {
			PrivateDocument[] unsent = PrivateDocumentDao.getOfflineChanges();
			if (AppConfig.debugMode) Log.d("jdoe", "Syncing Private Documents: "+unsent.length);
			syncNext(callback, new ArrayList<PrivateDocument>(Arrays.asList(unsent)));
		}
	}
	
	
	/**
	 * Handles one document per call and continues only from that document's callback, so requests
	 * run strictly in sequence; an error goes to callback.onError and ends the chain with the rest
	 * unsynced. For example, [created+deleted, deleted, unchanged] drops the first locally, sends
	 * a DELETE for the second, skips the third, then calls onComplete.
	 */
	private static void syncNext(final SyncCallback callback, final ArrayList<PrivateDocument> docs) {
		if (docs.isEmpty()) {
			callback.onComplete();
		} else {
			final PrivateDocument document = docs.remove(0);
			if (AppConfig.debugMode) Log.d("jdoe", "Syncing: "+document);
			if (document.isDeleteddWhileOffline() && document.iscreatedWhileOffline()) {
				//create and delete while offline
				// just delete local
				try {
					PrivateDocumentDao.getDao().delete(document);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
				syncNext(callback, docs);
			} else if (document.isDeleteddWhileOffline()) {
				deleteDocument(document, new UploadCallback() {
					@Override
					public void onError(Throwable t) {
						callback.onError(t);
					}

					@Override
					public void onDocument(PrivateDocument doc) {
						//doc deleted
		        		document.setDeleted();
		        		PrivateDocumentDao.update(document);
						syncNext(callback, docs);
					}
				});
			} else if (document.iscreatedWhileOffline()) {
				
				UploadCallback uploadCallback = new UploadCallback() {
					@Override
					public void onError(Throwable t) {
						callback.onError(t);
					}

					@Override
					public void onDocument(PrivateDocument doc) {
						syncNext(callback, docs);
					}
				};

				// The network is checked again because it may have dropped since syncAll began; if
				// so the chain ends through onError with an IOException.
				if (ApiRequests.isNetworkAvailable() && document.getUrl() != null) {
					// A link has no data file: it is posted as shareLink posts it online.
					ApiRequests.postJson("material", linkJson(document.getUrl(), document.getTitle()), new MaterialUploadHandler(uploadCallback, document));
				} else if (ApiRequests.isNetworkAvailable()) {
					if (AppConfig.debugMode) Log.d("jdoe", "Response material file="+document.getDataFile());
					if (AppConfig.debugMode) Log.d("jdoe", "Response material fileName="+document.getTitleNoId()+"."+document.getExtension());
					// The file is posted from its stored data file under titleNoId.extension, the
					// same name the offline branch of uploadFile gave its upload-dir copy.
					ApiRequests.postFile("material", document.getDataFile(), document.getTitleNoId()+"."+document.getExtension(), new MaterialUploadHandler(uploadCallback, document));
				} else {
					uploadCallback.onError(new IOException("Network unavailable"));
				}
			} else {
				syncNext(callback, docs);
			}
		}
	}
   
	
	


}
