/*
 * Stores a user-owned document or link as an ORMLite row in the "material" table and keeps it in
 * step with the server through ResourceObject. Each sync callback looks up the local row by
 * backendId and queues its change on a BulkBatch. createFile and createURL build rows for items
 * made offline, marked with a CREATE operation and a creation time in seconds. The type checks all
 * read the stored extension. search keeps a lowercased copy of the title, which setTitle and
 * update discard so it is rebuilt.
 */
package com.cynovia.commercial.sales.cvp.db.models.document;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.util.UrlExtensions;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;

@DatabaseTable(tableName = "material")
public class PrivateDocument extends AbstractDocument implements ResourceObject<PrivateDocument> {

	/**
	 * Local database key; it names the data file while backendId is still 0.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	int backendId;

	@DatabaseField
	String title;

	/**
	 * Pending sync action, indexed so that rows can be selected by operation.
	 */
	@DatabaseField(columnName = "operation", index = true)
	SyncAction operation;

	/**
	 * Seconds since the epoch; getPublishedDateIfExistsInMilliseconds multiplies it by 1000.
	 */
	@DatabaseField
	long dateCreated;

	@DatabaseField
	String originalFileName;

	@DatabaseField
	String extension;

	@DatabaseField
	String url;

	@DatabaseField
	boolean isDownloaded;

	@DatabaseField
	boolean createdWhileOffline = false;

	@DatabaseField
	private boolean deleteddWhileOffline = false;

	/**
	 * Soft-delete flag: syncDelete and setDeleted set it while the row stays in the table.
	 */
	@DatabaseField
	private boolean isDeleted = false;

	@DatabaseField(index = true)
	boolean favorite;

	@DatabaseField(index = true)
	boolean isLiveVersion = true;

    @DatabaseField
    boolean isUpdatable = false;

	/**
	 * Not a database field, so it is rebuilt after each load.
	 */
	private String cachedSearchString;

	public PrivateDocument() {
	}

	public PrivateDocument(int backendId) {
		this.backendId = backendId;
	}

	public PrivateDocument(int backendId, String title) {
		this.backendId = backendId;
		this.title = title;
	}

	/**
	 * The full name is kept as the title, and getTitle strips the extension on read.
	 */
	public static PrivateDocument createFile(String fileName) {
		PrivateDocument file = new PrivateDocument();

		file.createdWhileOffline = true;
		file.title = fileName;
		file.operation = SyncAction.CREATE;
		file.dateCreated = System.currentTimeMillis() / 1000;

		// The text after the last dot becomes the extension: "plan.v2.pdf" gives "pdf". A name
		// with no dot becomes its own extension.
		String[] parts = fileName.split("\\.");
		file.extension = parts[parts.length - 1]; // last index
		return file;
	}

	/**
	 * The title is left null, so getTitle falls back to backendId, which is 0 at this point.
	 */
	public static PrivateDocument createURL(String newURLLink) {
		PrivateDocument url = new PrivateDocument();

		url.createdWhileOffline = true;
		url.url = newURLLink;
		url.extension = UrlExtensions.getExtension(newURLLink);
		url.operation = SyncAction.CREATE;
		url.dateCreated = System.currentTimeMillis() / 1000;
		return url;
	}


	@Override
	public void syncCreate(BulkBatch batch) {
		// Taking over the local id and download flag makes insertOrUpdate overwrite the existing
		// row rather than add a second one, and keeps an already-downloaded file marked as such.
		PrivateDocument existing = PrivateDocumentDao.getByBackendId(backendId);
		if (existing != null) {
			id = existing.id;
			isDownloaded = existing.isDownloaded;
		}

		batch.insertOrUpdate(this);
	}

	@Override
	public void syncUpdate(BulkBatch batch, long timestamp) {
		// Only the incoming operation is copied onto the stored row; the other incoming fields are
		// not applied. If no row matches, nothing is queued.
		PrivateDocument existingDocument = PrivateDocumentDao.getByBackendId(backendId);
		if (existingDocument != null) {
			existingDocument.operation = operation;

			batch.update(existingDocument);
			if (AppConfig.debugMode)
				Log.d("devlog", "sync update " + toString() + ", " + existingDocument.toString());
		}
	}

	@Override
	public void syncDelete(BulkBatch batch) {
		// Marks the stored row as deleted rather than removing it.
		PrivateDocument existingDocument = PrivateDocumentDao.getByBackendId(backendId);
		if (existingDocument != null) {
			existingDocument.isDeleted = true;
			existingDocument.operation = SyncAction.DELETE;

			batch.update(existingDocument);
			if (AppConfig.debugMode)
				Log.d("devlog", "sync delete " + toString() + ", " + existingDocument.toString());
		}
	}

	@Override
	public PrivateDocument asPrivateDocument() {
		return this;
	}

	@Override
	public String getDataFileName() {
		String type = getExtension();
		if (type == null) {
			return null;
		} else {
			String filename = "material_";
			filename = getBackendId() == 0 ? filename + getId() : filename + getBackendId();
			return filename + "." + type;
		}
	}

	@Override
	public boolean isDownloaded() {
		return this.isDownloaded;
	}

	@Override
	public void setDownloaded(boolean b) {
		this.isDownloaded = b;
	}

	@Override
	public long getDownloadSize() {
		// A fixed estimate of 102400 bytes, summed by PublicDocument.getTotalDownloadSize.
		return 100 * 1024;
	}

	@Override
	public boolean isFavoriteUI() {
		// A favorite stops showing as one once a delete is pending.
		return favorite && operation != SyncAction.DELETE;
	}

	@Override
	public int getBaseId() {
		return backendId;
	}

	@Override
	public int getNumber() {
		return 0;
	}

	@Override
	public int getIconToShow() {
		return 0;
	}

	@Override
	public boolean isPDF() {
		// Every type check dereferences the extension; this one names the document in the
		// exception message when it is null.
		String ext = getExtension();
		if (ext == null) {
			throw new NullPointerException("extension = null for " + this + ", " + this.hashCode());
		}
		return ext.equalsIgnoreCase("pdf");
	}

	@Override
	public boolean isMovie() {
		return getExtension().equalsIgnoreCase("mp4");
	}

	@Override
	public boolean isImage() {
		return getExtension().equalsIgnoreCase("jpg") || getExtension().equalsIgnoreCase("jpeg") || getExtension().equalsIgnoreCase("png");
	}

	@Override
	public boolean isMP3() {
		return getExtension().equalsIgnoreCase("mp3") || getExtension().equalsIgnoreCase("m4a");
	}

	@Override
	public boolean isYoutubeLink() {
		return getExtension().equalsIgnoreCase(AbstractDocument.YOUTUBE_LINK);
	}

	@Override
	public boolean isNormalLink() {
		return getExtension().equalsIgnoreCase(AbstractDocument.NORMAL_LINK);
	}

	@Override
	public boolean isDiscoverySheet() {
		return false;
	}

	@Override
	public boolean isValueCalculator() {
		return false;
	}

	@Override
	public boolean isDemoTool() {
		return false;
	}

	@Override
	public File getThumbnailFile(String lang) {
		throw new RuntimeException("getThumbnailFile not supported for PrivateDocument");
	}


	@Override
	public boolean isUpdatable() {
		return false;
	}


	@Override
	public boolean needNotifyUpdate() {
		return false;
	}


	@Override
	public int getNumberNotified() {
		return 0;
	}

	@Override
	public boolean search(String searchText) {
		// An empty query matches every document; a null query throws.
		if (searchText.length() == 0) {
			return true;
		}

		searchText = searchText.toLowerCase();

		// The lowercased title is built on the first non-empty search, and reused until the
		// title changes.
		if (cachedSearchString == null) {
			cachedSearchString = new StringBuffer()
					.append(getTitle())
					.toString()
					.toLowerCase();
		}

		// Matching is by case-insensitive substring against the title without its extension, so
		// "pdf" does not match a file titled "deck.pdf".
		return cachedSearchString.contains(searchText);
	}


	@Override
	public String getCategoryName(CVPLocale language) {
		// Ignores the locale argument and always uses the app's "my materials" string resource.
		return CvpApplication.getAppContext().getString(R.string.my_materials);
	}

	@Override
	public long getDate() {
		return dateCreated;
	}

    @Override
    public long getPublishedDateIfExists() {
		return dateCreated;
    }

    @Override
    public long getPublishedDateIfExistsInMilliseconds() {
        return getPublishedDateIfExists() * 1000;
    }

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public boolean equals(Object o) {
		// Equality also compares favorite and operation, while hashCode uses only id and
		// backendId. Equal objects therefore still share a hash, but toggling favorite makes two
		// copies of the same row unequal.
		return o instanceof PrivateDocument
				&& ((PrivateDocument) o).backendId == backendId
				&& ((PrivateDocument) o).favorite == favorite
				&& ((PrivateDocument) o).operation == operation
				&& ((PrivateDocument) o).id == id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + id;
		return (prime * result) + backendId;
	}

	@Override
	public String toString() {
		return "[Material id=" + id
				+ " backendId=" + backendId
				+ " title=" + title
				+ " url=" + url
                + " isDeleted=" + isDeleted
                + " SyncOperation=" + operation
                + " isDownloaded=" + isDownloaded
				+ "]";
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Copies the server-side fields but keeps the local id, favorite and offline flags. It clears
	 * the search cache because the title may have changed.
	 */
	public void update(PrivateDocument file) {
		backendId = file.getBackendId();
		title = file.getTitle();
		operation = file.getOperation();
		dateCreated = file.getDate();
		originalFileName = file.getOriginalFileName();
		extension = file.getExtension();
		url = file.getUrl();
		isDownloaded = file.isDownloaded();
		cachedSearchString = null;
	}

	@Override
	public void asyncDownload(Runnable callbackThread) {
		// Same flow as the base method, but it reads the field directly.
		if (isDownloaded) {
			if (callbackThread != null) {
				callbackThread.run();
			}
		} else {
			DocumentDownloader.downloadInBackground(this, callbackThread);
		}
	}

	public int getBackendId() {
		return backendId;
	}

	public void setBackendId(int backendId) {
		this.backendId = backendId;
	}

	/**
	 * Strips everything from the last dot: "a.b.pdf" gives "a.b", "notes" stays as is, and a null
	 * title gives backendId as text.
	 */
	public String getTitle() {
		String result;

		if (title != null) {
			result = title;

			//Removing extension and the last dot
			if (result.contains(".")) {
				result = result.substring(0, result.lastIndexOf("."));
			}
		} else {
			result = "" + backendId;
		}

		return result;
	}

	public void setTitle(String title) {
		this.title = title;
		cachedSearchString = null;
	}

    /**
     * Produces the same result as getTitle.
     */
    public String getTitleNoId() {
        String result;
        if (title != null) {
            result = title;
            if (result.contains(".")) {
                result = result.substring(0, result.lastIndexOf("."));
            }
        } else {
            result = "" + backendId;
        }
        return result;
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public SyncAction getOperation() {
		return operation;
	}

	public void setOperation(SyncAction operation) {
		this.operation = operation;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * Unlike setDownloaded, this writes the change to the database at once.
	 */
	public void dbSetDownloaded() {
		this.isDownloaded = true;
		PrivateDocumentDao.update(this);
	}

	public boolean isDeleteddWhileOffline() {
		return deleteddWhileOffline;
	}

	public void setDeleteddWhileOffline(boolean isDownloadedWhileOffline) {
		this.deleteddWhileOffline = isDownloadedWhileOffline;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean iscreatedWhileOffline() {
		return createdWhileOffline;
	}

	public void setcreatedWhileOffline(boolean isCreatedWhileOffline) {
		this.createdWhileOffline = isCreatedWhileOffline;
	}

    @Override
	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

    /**
     * Changes only the in-memory flag; nothing is persisted here.
     */
    public void setDeleted() {
        this.isDeleted = true;
    }
}
