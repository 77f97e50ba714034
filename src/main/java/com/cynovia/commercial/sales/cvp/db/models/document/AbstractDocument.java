/*
 * Defines the shared contract for library documents, which come in two kinds: private documents
 * and public document versions. A subclass marks its kind by overriding asPrivateDocument or
 * asPublicDocumentVersion to return itself, and the isPrivateDocument and isPublicDocumentVersion
 * checks test those results for non-null. The concrete helpers build on the abstract getters. They
 * choose the data file location through StorageFiles, build the file name used when sending, and
 * either run a download callback at once or hand the work to DocumentDownloader.
 */
package com.cynovia.commercial.sales.cvp.db.models.document;

import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;

import java.io.File;

public abstract class AbstractDocument {
	
	/**
	 * Used as extension values for link documents; PrivateDocument's link checks compare its
	 * extension against these strings.
	 */
	public final static String NORMAL_LINK = "normalLink";
	public final static String YOUTUBE_LINK = "youtubeLink";
	
	public abstract String getTitle();

	public abstract boolean isDownloaded();

	public abstract void setDownloaded(boolean b);

	public abstract File getThumbnailFile(String lang);

	public abstract int getIconToShow();

	public abstract boolean search(String searchText);

	public abstract long getDownloadSize();

	public abstract boolean isFavorite();

	public abstract void setFavorite(boolean newFavoriteState);

	public abstract boolean isFavoriteUI();

	public abstract int getNumber();

	public abstract int getBaseId();

	public abstract int getId();

	public abstract String getDataFileName();

	public abstract long getDate();

    public abstract long getPublishedDateIfExists();

    public abstract long getPublishedDateIfExistsInMilliseconds();
	
	public abstract String getExtension();
	
	public abstract boolean isPDF();
	
	public abstract boolean isMovie();
	
	public abstract boolean isImage();
	
	public abstract boolean isMP3();
	
	public abstract boolean isYoutubeLink();
	
	public abstract boolean isNormalLink();
	
	public abstract boolean isDiscoverySheet();
	
	public abstract boolean isValueCalculator();
	
	public abstract boolean isDemoTool();
	
	public abstract String getCategoryName(CVPLocale locale);
	
	public abstract boolean isUpdatable();
	
	public abstract int getNumberNotified();

	public abstract boolean needNotifyUpdate();
	
	/**
	 * The base implementation of asPublicDocumentVersion returns null, so this is true only for a
	 * subclass that overrides it.
	 */
	public boolean isPublicDocumentVersion() {
		return asPublicDocumentVersion() != null;
	}
	
	public boolean isPrivateDocument() {
		return asPrivateDocument() != null;
	}

	public PrivateDocument asPrivateDocument() {
		return null;
	}

	public PublicDocumentVersion asPublicDocumentVersion() {
		return null;
	}

	/**
	 * Private documents never report thumbnails, so callers that check this first never reach
	 * PrivateDocument.getThumbnailFile, which throws.
	 */
	public boolean hasThumbnails() {
		if (this.isPublicDocumentVersion()) {
			PublicDocumentVersion publicDocumentVersion = this.asPublicDocumentVersion();
			return publicDocumentVersion.isDemoTool() || publicDocumentVersion.isFileDocument();
		}
		return false;
	}

	public boolean isDownloadDirectly() {
		// Because && binds tighter than ||, this reads as: private, or (public and a file
		// document).
		return this.isPrivateDocument() || this.isPublicDocumentVersion() && this.asPublicDocumentVersion().isFileDocument();
	}

	public final File getDataFile() {
		// The && short-circuits, so asPrivateDocument() is dereferenced only when it is non-null;
		// public versions always pass false.
		return StorageFiles.getDocumentDataFile(this, isPrivateDocument() && asPrivateDocument().createdWhileOffline);
	}

	public File getExternalFile() {
		return getDataFile();
	}

	/**
	 * If the document is already downloaded, the callback runs synchronously on the caller's
	 * thread; otherwise the downloader takes it. A null callback is allowed on both paths.
	 */
	public void asyncDownload(Runnable callbackThread) {
		if (isDownloaded()) {
			if (callbackThread != null) {
				callbackThread.run();
			}
		} else {
			DocumentDownloader.downloadInBackground(this, callbackThread);
		}
	}

	public String getURL() {
		// Requires the document to be one of the two kinds; for any other, asPrivateDocument()
		// returns null.
		return isPublicDocumentVersion() ? asPublicDocumentVersion().getUrl() : asPrivateDocument().getUrl();
	}

	public final String getSendFileName() {
		// Discovery sheets and value calculators are always sent as PDFs, whatever their
		// extension; a title of "Plan" gives "Plan.pdf".
		if (isDiscoverySheet() || isValueCalculator()) {
			return getTitle() + ".pdf";
		} else {
			return getTitle() + "." + getExtension();
		}
	}

	public final String getCategoryName() {
		return getCategoryName(LocaleManager.getCurrentLocale());
	}
}
