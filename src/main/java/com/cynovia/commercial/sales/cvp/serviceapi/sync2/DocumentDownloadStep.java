/*
 * Downloads every document the user should have offline that is not yet stored, running one
 * parallel task per document, and can show a shared kB progress dialog. getDocumentsToDownload
 * gathers the list, and downloadDocuments resets the shared counters and starts the tasks. Each
 * task's listener adds to downloadedBytes and completedDocuments under progressLock and publishes
 * the values, and the task's onProgressUpdate feeds updateProgressDialog. When the last document
 * has succeeded or failed, the dialog is dismissed and the completion is posted to the Handler
 * created in downloadDocuments.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;

import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LibraryDocumentQuery;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryAdapter;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.util.PerformanceLogger;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentDownloadStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		callback.hideProgress();
		// An initialized SyncProcess gets a background download with no dialog and moves on to
		// GuideDownloadStep at once, without waiting. Otherwise the dialog is shown, and
		// GuideDownloadStep starts only from the completion, after every document has finished.
		if (callback.isInitialized())
		{
			downloadDocuments(callback.getActivity(), null, false);
			chainStep(new GuideDownloadStep());
		}
		else
		{
			downloadDocuments(callback.getActivity(), new Runnable()
			{
				@Override
				public final void run()
				{
					chainStep(new GuideDownloadStep());
				}
			}, true);
		}
	}

	@Override
	protected final String getStepName()
	{
		return DocumentDownloadStep.class.getSimpleName();
	}

	/**
	 * downloadDocuments resets these three counters before any task starts. From then on, every
	 * running task shares them, and their listeners change them only while holding progressLock.
	 */
	long downloadedBytes;
	long totalDocuments;
	long completedDocuments;
	Handler handler;
	ProgressDialog progressDialog;
	final Object progressLock = new Object();

	public final void downloadDocuments(final Activity activity, final Runnable completion, final boolean showProgress)
	{
		// A Handler created with no arguments binds to the calling thread's Looper, so the
		// completion later runs on this thread rather than on a download thread.
		handler = new Handler();
		LiveVersionUpdater.refreshNow();

		List<AbstractDocument> docs = getDocumentsToDownload();

		// total is the sum of all document sizes in bytes. It becomes the dialog's maximum once it
		// is divided into kB.
		long total = PublicDocument.getTotalDownloadSize(docs);

		downloadedBytes = 0;
		completedDocuments = 0;
		totalDocuments = docs.size();

		if (totalDocuments > 0)
		{
			updateProgressDialog(activity, showProgress, 0L, 0L, totalDocuments, total);

			while (!docs.isEmpty())
			{
				AbstractDocument doc = docs.remove(0);
				if (!doc.isDownloaded())
				{
					DocumentDownloadTask task = new DocumentDownloadTask(this, doc, total, completion, activity, showProgress);
					task.executeOnExecutor(IsolatedAsyncTask.parallelExecutor);
				}
			}
		}
		else
		{
			// With nothing to download, the completion runs at once and synchronously.
			if (completion != null)
			{
				completion.run();
			}
		}

		SyncProcess.log("download done " + docs.size());
	}

	public static List<AbstractDocument> getDocumentsToDownload()
	{
		PerformanceLogger.TimingSession ts = PerformanceLogger.startTiming("getDocumentsToDownload");
		// The set merges documents returned by more than one query, so each is downloaded once, as
		// far as AbstractDocument's equality allows.
		final Set<AbstractDocument> result = new HashSet<>();

		final Tag[] tgs = TagRepo.getAll();
		{
			LibraryDocumentQuery q = new LibraryDocumentQuery();
			q.setTags(tgs);
			q.setTab(LibraryAdapter.LibrarySection.Library);

			result.addAll(Arrays.asList(q.getDocuments()));
		}

		UserSettings settings = UserSettingsRepo.get();
		if (settings.isPrepublishedUser())
		{
			// Pre-published documents of the Library tab
			LibraryDocumentQuery q = new LibraryDocumentQuery();
			q.setTags(tgs);
			q.setTab(LibraryAdapter.LibrarySection.Library);
			q.setDocumentType(DocumentType.PrePublishedDocuments);

			result.addAll(Arrays.asList(q.getDocuments()));
		}

		{
			LibraryDocumentQuery q = new LibraryDocumentQuery();
			q.setTab(LibraryAdapter.LibrarySection.MyMaterials);

			result.addAll(Arrays.asList(q.getDocuments()));
		}

		{
			LibraryDocumentQuery q = new LibraryDocumentQuery();
			q.setTab(LibraryAdapter.LibrarySection.Favorites);

			result.addAll(Arrays.asList(q.getDocuments()));
		}

		{
			result.addAll(Arrays.asList(FolderPublicDocumentDao.getDemoToolVersionsInFolders()));
		}

		{
			result.addAll(Arrays.asList(FolderPrivateDocumentDao.getPendingDownloadDocuments()));
		}

		// Downloaded documents are removed while looping over an array copy, because removing from
		// a HashSet during its own iteration would throw ConcurrentModificationException.
		AbstractDocument[] A = new AbstractDocument[result.size()];
		A = result.toArray(A);
		for (AbstractDocument doc : A)
		{
			if (doc.isDownloaded())
			{
				result.remove(doc);
			}
		}

		ts.logElapsed();

		return new ArrayList<>(result);
	}

	private void updateProgressDialog(final Activity activity, final boolean showProgress, final Long... progress)
	{
		if (showProgress)
		{
			// The dialog is created lazily, only once, and only while the activity is usable;
			// isDestroyed is consulted only on SDK 18 and above. With no dialog, the rest of this
			// method does nothing.
			if (progressDialog == null && activity != null && (Build.VERSION.SDK_INT < 18 || !activity.isDestroyed()) && !activity.isFinishing())
			{
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressNumberFormat("%,1d kB / %,2d kB");
				progressDialog.setMessage(activity.getString(R.string.downloading_initial_documents));
				progressDialog.show();
			}

			if (progressDialog != null)
			{
				// Only a four-value update (bytes, completed, total documents, total bytes) sets
				// the maximum and the counts in the message. A one-value update from onProgress2
				// moves only the bar.
				if (progress.length > 3)
				{
					progressDialog.setMax((int) (progress[3] / 1024));
					progressDialog.setMessage(activity.getResources().getString(R.string.downloading_initial_documents, progress[1], progress[2]));
				}

				// Bytes are shown as kB, so 2,048,000 bytes sets progress 2000. The bar never
				// moves back: parallel tasks can publish out of order, so a value smaller than the
				// one shown is ignored.
				int nextProgress = (int) (progress[0] / 1024);
				if (progressDialog.getProgress() < nextProgress)
				{
					progressDialog.setProgress(nextProgress);
				}
			}
		}
	}

	final class DocumentDownloadTask extends IsolatedAsyncTask
	{
		final DocumentDownloadStep step;
		final AbstractDocument document;
		final long totalSize;
		final Runnable runnable;
		final Activity activity;
		final boolean showProgress;
		/**
		 * Holds the bytes this task had written at the last progress callback, so each callback
		 * adds only the new difference.
		 */
		long lastProgressBytes = 0;

		DocumentDownloadTask(DocumentDownloadStep step, AbstractDocument document, long totalSize, Runnable completion, Activity activity, boolean showProgress)
		{
			this.step = step;
			this.document = document;
			this.totalSize = totalSize;
			runnable = completion;
			this.activity = activity;
			this.showProgress = showProgress;
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			final long downloadSize = document.getDownloadSize();
			DocumentDownloader.downloadWithListener(document, new DocumentProgressListener(this, downloadSize));
			return null;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
		}

		@Override
		protected final void onProgressUpdate(Object[] values)
		{
			Long[] progress = (Long[]) values;

			step.updateProgressDialog(activity, showProgress, progress);
		}

		final class DocumentProgressListener implements Downloader.DownloadListener
		{
			final DocumentDownloadTask task;
			final long downloadSize;
			/**
			 * Scaled bytes this document has already added to the shared total.
			 */
			long reportedBytes = 0;

			DocumentProgressListener(DocumentDownloadTask task, long downloadSize)
			{
				this.task = task;
				this.downloadSize = downloadSize;
			}

			@Override
			public final void onProgress2(long bytesWritten, long totalSize)
			{
				if (totalSize > 0)
				{
					long increase = bytesWritten - task.lastProgressBytes;
					task.lastProgressBytes = bytesWritten;

					long progress;
					synchronized (task.step.progressLock)
					{
						// Written bytes are scaled to the document's expected downloadSize. With
						// downloadSize 1000, totalSize 2000 and bytesWritten going from 0 to 500,
						// increase is 500 and added is 500 * 1000 / 2000 = 250.
						long added = increase * this.downloadSize / totalSize;
						reportedBytes += added;
						progress = task.step.downloadedBytes + added;
						task.step.downloadedBytes = progress;

						task.publishProgress(new Long[]{task.step.downloadedBytes});
					}
				}
			}

			@Override
			public final void onSuccess()
			{
				synchronized (task.step.progressLock)
				{
					// Completion is counted and compared under the lock, so only the listener
					// whose increment reaches totalDocuments runs the dismissal and the
					// completion.
					task.step.completedDocuments += 1;
					task.publishProgress(new Long[]{task.step.downloadedBytes, task.step.completedDocuments, task.step.totalDocuments, task.totalSize});

					if (task.step.completedDocuments == task.step.totalDocuments)
					{
						if (task.step.progressDialog != null)
						{
							try
							{
								task.step.progressDialog.dismiss();
							}
							catch (IllegalArgumentException e)
							{
								// Ignored: the dialog's window may already be gone
							}
						}

						if (task.runnable != null)
						{
							task.step.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									task.runnable.run();
								}
							});
						}
					}
				}
			}

			@Override
			public final void onFailure()
			{
				synchronized (task.step.progressLock)
				{
					// A failed document still counts as completed, so one failure cannot keep the
					// completion from running.
					task.step.completedDocuments += 1;
					// The unreported part of the document's size is added so the bar still reaches
					// the total. A 1000-byte document that had reported 250 adds 750.
					task.step.downloadedBytes += downloadSize - reportedBytes;
					task.publishProgress(new Long[]{task.step.downloadedBytes, task.step.completedDocuments, task.step.totalDocuments, task.totalSize});

					if (task.step.completedDocuments == task.step.totalDocuments)
					{
						if (task.step.progressDialog != null)
						{
							try
							{
								task.step.progressDialog.dismiss();
							}
							catch (IllegalArgumentException e)
							{
								// Ignored: the dialog's window may already be gone
							}
						}

						if (task.runnable != null)
						{
							task.step.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									task.runnable.run();
								}
							});
						}

					}
				}
			}
		}
	}
}
