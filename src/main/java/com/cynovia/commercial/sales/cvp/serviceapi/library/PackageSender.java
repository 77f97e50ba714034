/*
 * Gathers a folder's selected documents into one email. Each document is first prepared, by
 * checking its file or fetching a PDF from the backend. Links then go into the mail text, and
 * files are attached through a content Uri. setActivity and setDocuments must be called before
 * sendPackage, which starts processDocuments; that method and onDocumentPrepared call each other
 * until every document has a result, and then launchEmail runs. Failed documents flag the folder
 * as package-and-send failed and are queued for retry.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderController;
import com.cynovia.commercial.sales.cvp.ui.packandsend.PackAndSendDialog;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.PerformanceLogger;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageSender {
	private FolderActivity folderActivity;
	private FolderController folderController;
	public PackageSender(PackAndSendDialog listener) {
		this.listener = listener;
	}
	private List<AbstractDocument> documents;
	/**
	 * True when a prepared document can be sent; the map is never cleared, so reusing this sender
	 * treats earlier entries as already prepared.
	 */
	private Map<AbstractDocument, Boolean> documentResults = new HashMap<>();
	private PackAndSendDialog listener;

	public final void setActivity(FolderActivity folderActivity) {
		this.folderActivity = folderActivity;
		folderController = folderActivity.getPresenter();
	}
	public final void setDocuments(List<AbstractDocument> documents) {
		this.documents = documents;
	}

	/**
	 * Online, work waits until the controller reports the folder synced, and a failed mark left
	 * from an earlier attempt is cleared first. Offline, the folder is marked failed, the progress
	 * dialog is dismissed and an error is shown without processing any document.
	 */
	public final void sendPackage() {
		if (ApiRequests.isNetworkAvailable()) {
			folderController.runWhenSynced(new Runnable() {
				@Override
				public void run() {
					if(folderController.getCurrentFolder().isPackageAndSendFailed()) {
						folderController.getCurrentFolder().setPackageAndSendFailed(false);
						FolderDao.updateFolder(folderController.getCurrentFolder());
						folderActivity.loadFolders();
					}
					processDocuments();
				}
			}, false);
		}
		else {
			folderController.getCurrentFolder().setPackageAndSendFailed(true);
			FolderDao.updateFolder(folderController.getCurrentFolder());
			folderActivity.loadFolders();
			listener.dismissProgress();
			DialogUtils.showMessageDialog(folderActivity.getResources().getString(R.string.package_send_error), folderActivity.getResources().getString(R.string.ok_upper), folderActivity);
		}

	}

	private void putResult(AbstractDocument doc, boolean result) {
		documentResults.put(doc, result);
	}


	final void onDocumentPrepared(AbstractDocument doc, boolean result) {
		putResult(doc, result);
		processDocuments();
	}

	/**
	 * Finds the first document with no result, starts its preparation and returns; preparation
	 * ends in onDocumentPrepared, which calls back here, so the list is walked one document per
	 * call. Synchronous cases recurse directly: three file documents nest three
	 * processDocuments/onDocumentPrepared pairs before launchEmail runs.
	 */
	private void processDocuments() {
		for (AbstractDocument document: documents) {
			if (!documentResults.containsKey(document)) {
				listener.setProgressMessage(document.getTitle());
				if (document.isPublicDocumentVersion()) {
					PublicDocumentVersion downloadedVersion = document.asPublicDocumentVersion();
					if (!downloadedVersion.isFileDocument()) {
						// Discovery sheets and value calculators are rendered by the backend: the
						// PDF for this folder and document id is fetched asynchronously, and
						// PackageDocumentListener reports the result back.
						if (downloadedVersion.isDiscoverySheet()||(downloadedVersion.isValueCalculator())) {
							final PerformanceLogger.TimingSession dsTimimg = PerformanceLogger.startTiming("prepareDS_VC: "+downloadedVersion.getTitle());
							
							Folder folder = folderController.getCurrentFolder();
							DacademyFileDownloader.DocumentDownloadListener downloadListener = new PackageDocumentListener(this, dsTimimg);
							 if (folder == null) {
							        throw new NullPointerException("folder = null");
							    } else if (document == null) {
							        throw new NullPointerException("document = null");
							    }

								System.out.println("prepareDS_VC 1");
								ApiRequests.getBinary("getPdfFromDataset/" + folder.getId() + "/" + document.getId(), 
										new DocumentDownloadHandler(new String[] {"application/pdf", "application/json"}, document, downloadListener));
							
						} else {
							// Other non-file versions succeed only as YouTube or normal links,
							// which go into the mail text instead of being attached.
							onDocumentPrepared(document, document.isYoutubeLink() || document.isNormalLink());
						}
					} else {
						// A file document counts as prepared only when its data file exists on
						// disk.
						File file = document.getDataFile();
						boolean result = false;
						if ((file != null) && (file.exists())) result = true;
						onDocumentPrepared(document, result);
					}
				} else if (document.isPrivateDocument()) {
					File file = document.getDataFile();
					boolean result = false;
					if ((file != null) && (file.exists())) result = true;
					onDocumentPrepared(document, result);
				}
				return;
			}
		}
		launchEmail();
	}

	/**
	 * Reads documentResults rather than documents. Links become "title: url" lines and are forced
	 * to success. Files marked successful are copied and attached, and a failed copy flips their
	 * result to false before markFailedPackage reads the results.
	 */
	protected void launchEmail() {
		listener.setProgressMessage("");
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, folderActivity.getString(R.string.ps_email_subject));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.setType("message/rfc822");
		ArrayList<Uri> uris = new ArrayList<Uri>();

		StringBuilder mailText = new StringBuilder();

		// Iterating a copy of the keys keeps the loop independent of the putResult calls made
		// inside it.
		AbstractDocument[] allDocs = documentResults.keySet().toArray(new AbstractDocument[documentResults.keySet().size()]);

		for (AbstractDocument document: allDocs) {
			if ((document.isYoutubeLink())||(document.isNormalLink())) {
				mailText.append(document.getTitle()).append(": ").append
					(document.getURL()).append("\n");
					putResult(document, true);
			} else {
				if (documentResults.get(document)) {
					File orgFile = document.getDataFile();
					// Each file is copied to the temp dir under its send name; the mail app opens
					// the copy through a content Uri with read access granted.
					File copyFile = new File(StorageFiles.getTempDir(),(document.getSendFileName()));
					try {
						if (orgFile.exists()) {
							orgFile.setReadable(true);
						}
						StorageFiles.copyFile(orgFile, copyFile);
						
						uris.add(FileProvider.getUriForFile(folderActivity, StorageFiles.FILE_PROVIDER_AUTHORITY, copyFile));
					} catch (IOException e) {
						e.printStackTrace();
						putResult(document,false);
					}
				}
			}
		}

		AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_send_ps, "");

		emailIntent.putExtra(Intent.EXTRA_TEXT   , mailText.toString());
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Runs before the chooser opens, so failure marks, retries and the dialog happen even if
		// no mail app is found.
		markFailedPackage();
		folderActivity.reloadFolderContent();
		try {
			folderActivity.startActivity(Intent.createChooser(emailIntent, folderActivity.getResources().getString(R.string.send_email)));
		} catch (ActivityNotFoundException e) {
			DialogUtils.showMessageDialog(folderActivity.getResources().getString(R.string.package_send_error), folderActivity.getResources().getString(R.string.ok_upper), folderActivity);

		}

	}

	/**
	 * A document fails when its result is not true. If any failed, each document's
	 * package-and-send flag is set to whether it failed, the folder is marked failed, the failed
	 * ones are queued for retry and a dialog is shown; otherwise all flags are cleared. For
	 * example, {A:true, B:false} sets A's flag false and B's true.
	 */
	private void markFailedPackage() {
		List<AbstractDocument> failedDocs = new ArrayList<AbstractDocument>();
		for(AbstractDocument document : documentResults.keySet()) {
			if(documentResults.get(document) != true) {
				failedDocs.add(document);
			}
		}
		AbstractDocument[] failed = failedDocs.toArray(new AbstractDocument[failedDocs.size()]);
		if(failed.length > 0) {
			for (AbstractDocument document : documents) {
				folderController.getModel().getDocumentStore().setPackageAndSend(document, failedDocs.contains(document));
			}
			folderController.getCurrentFolder().setPackageAndSendFailed(true);
			FolderDao.updateFolder(folderController.getCurrentFolder());
			folderActivity.loadFolders();

			folderController.getAttachmentQueue().retryAttachments(Arrays.asList(failed));
			DialogUtils.showMessageDialog(folderActivity.getResources().getString(R.string.adding_attachements_failed), folderActivity.getResources().getString(R.string.ok_upper), folderActivity);
		} else {
			for (AbstractDocument document : documents) {
				folderController.getModel().getDocumentStore().setPackageAndSend(document, false);
			}
		}
		folderController.getAttachmentQueue().retryAttachments(Arrays.asList(failed));
	}


}
