/*
 * Stores one version of a public document through ORMLite and exposes its type, dates, file naming
 * and related tool records to the rest of the app. The stored DocumentType decides which branch
 * most methods take: file documents use the stored extension and size, while discovery sheets,
 * value calculators and demo tools get fixed names, sizes, category labels and their own loaders.
 * The sync methods queue writes into a BulkBatch instead of writing directly: syncCreate inserts
 * the version and its tag joins, syncUpdate merges device-side state from the local copy and diffs
 * tag joins, and syncDelete removes the version together with its stored joins. Some fields, such
 * as iconToShow, points and the cached search text, are not database columns and live only in
 * memory.
 */
package com.cynovia.commercial.sales.cvp.db.models.document;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.discoverysheet.DiscoverySheetDao;
import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.demotool.DemoToolDao;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculator;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

/**
 * POJO which describes a version of a document in the database.
 */
@DatabaseTable(tableName = "documentVersions")
public class PublicDocumentVersion extends AbstractDocument {

    /**
     * Column name of the foreign key to PublicDocument; PublicDocumentTag declares a column with
     * the same name for its own link to a version.
     */
    public static final String COLUMN_DOCUMENT_ID = "document_id";

    /** Unique identifier for the document version */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    int id;
    /** Document which this document version belongs to */
    @DatabaseField(columnName = COLUMN_DOCUMENT_ID, foreign = true, index = true)
    PublicDocument document;
    /** ID of the document without version identifier */
    @DatabaseField(index = true)
    int baseId;
    /** Version number of this document version */
    @DatabaseField(columnName = "number")
    int number;
    /** Title of the document version */
    @DatabaseField
    String title;
    /** Tags which get applied to this document version */
    @ForeignCollectionField(eager = false)
    Collection<PublicDocumentTag> documentTags;
    /** Category of this document version */
    @DatabaseField
    int fileCategoryId;
    /** Type of the document version */
    @DatabaseField(index = true)
    DocumentType type;
    /** Whether this document version is marked as updatable */
    @SuppressWarnings("deprecation")
    @DatabaseField(index = true)
    boolean isUpdatable;
    /**
     * Defaults to false on new objects until setIsLiveVersion is called; ORMLite overwrites it
     * when a row is loaded.
     */
    @DatabaseField(index = true)
    boolean isLiveVersion = false;
    @DatabaseField
    long update;
    /**
     * Seconds, not milliseconds: isNew compares it with currentTimeMillis divided by 1000, and
     * getPublishedDateIfExistsInMilliseconds multiplies it by 1000.
     */
    @DatabaseField
    long dateCreated; // Unix timestamp
    /**
     * Also in seconds; getPublishedDateIfExists returns it only when prePublished is true.
     */
    @DatabaseField
    long datePublished;
    /** Holds whether the current version should be kept as favorite on the device or not */
    @DatabaseField(index = true)
    boolean favorite;
    /** Icon to show for this document version */
    private int iconToShow;
    @DatabaseField(index = true)
    boolean visible;
    @DatabaseField(index = true)
    boolean prePublished;
    @DatabaseField(index = true)
    boolean isDeleted;
    /**
     * syncUpdate copies this from the local record, then resets it to false when an old discovery
     * sheet or value calculator file is removed.
     */
    @DatabaseField
    boolean isDownloaded;
    /**
     * syncUpdate keeps this from the local record, so an incoming server copy does not overwrite
     * it.
     */
    @DatabaseField
    boolean updatedWhileOffline = false;
    /** The URLs of the thumbnail files belonging to this document version. */
    @DatabaseField
    String smallThumbnailURL;
    @DatabaseField
    String mediumThumbnailURL;
    @DatabaseField
    String largeThumbnailURL;
    /**
     * Byte count that getDownloadSize reports for file documents and demo tools; other types
     * ignore it.
     */
    @DatabaseField
    int fileSize;
    @DatabaseField
    int images;
    @DatabaseField
    String frames;
    @DatabaseField
    String sounds;
    @DatabaseField
    String url;
    /**
     * isPDF, isMovie, isImage, isMP3, isYoutubeLink and isNormalLink call equalsIgnoreCase on it,
     * so it must be non-null before any of them, or getDataFileName, runs.
     */
    @DatabaseField
    String extension;
    @DatabaseField
    int templateId;
    @DatabaseField(columnName = "number_notified")
    int numberNotified;
    @DatabaseField(columnName = "need_notify_update")
    boolean needNotifyUpdate;
    /**
     * In-memory score, not a database column, so it is 0.0 on every loaded row until setPoints is
     * called.
     */
    private double points = 0.0;
    /**
     * Lower-cased title, built on the first non-empty search and reused afterwards; setTitle does
     * not clear it.
     */
    private String cachedSearchString;
    @SuppressWarnings("unused")
	private Throwable created = new Exception();

    /** Default (empty) constructor for ORMlite. */
    public PublicDocumentVersion() {
    }

    /** Creates a version with only its id set. */
    public PublicDocumentVersion(int id) {
        // Sets only the id, which is enough for equals and hashCode and for PublicDocumentTag to
        // refer to a version by id.
        this.id = id;
    }

    /**
     * Reads document.id for baseId, so document must not be null.
     */
    public PublicDocumentVersion(PublicDocument document, int id, int number) {
        this.document = document;
        this.id = id;
        this.baseId = document.id;
        this.number = number;
    }

    @Override
    public PublicDocumentVersion asPublicDocumentVersion() {
        return this;
    }

    @Override
    public int getBaseId() {
        return baseId;
    }

    public void setBaseId(int id) {
        this.baseId = id;
    }

    @Override
    public boolean isUpdatable() {
        return isUpdatable;
    }

    @Override
    public boolean needNotifyUpdate() {
        return needNotifyUpdate;
    }

    @Override
    public int getNumberNotified() {
        return numberNotified;
    }

    @Override
    public boolean isFavoriteUI() {
        return favorite;
    }

    @Override
    public boolean isNormalLink() {
        return extension.equalsIgnoreCase("normalLink");
    }

    @Override
    public boolean isDownloaded() {
        return isDownloaded;
    }

    @Override
    public void setDownloaded(boolean value) {
        this.isDownloaded = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the id alone, so an incoming copy equals the loaded local row with the same
        // id; two unsaved versions that both have id 0 are also equal.
        return obj instanceof PublicDocumentVersion && ((PublicDocumentVersion) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "[DocumentVersion id=" + id + " document=" + baseId + "." + number + " title=" + title
                + " favourite=" + favorite + " type=" + type + " isLiveVersion=" + isLiveVersion + " isUpdatable=" + isUpdatable
                + " prePublished=" + prePublished + " isDownloaded=" + isDownloaded + " isLiveVersion=" + isLiveVersion + " fileCategoryId=" + fileCategoryId
                + " isDeleted=" + isDeleted + " prePublished=" + prePublished + "]";
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int value) {
        templateId = value;
    }

    public void syncCreate(BulkBatch batch) {
        // Queues the version before its joins; getDocumentTags must be non-null or the loop
        // throws.
        batch.insert(this);
        for (PublicDocumentTag join : getDocumentTags()) {
            batch.insert(join);
        }
    }

    /**
     * Update current object, based on input object. This is needed because some fields need to be disregarded (like iconToShow)
     *
     * @param batch the batch object which is used to batch objects which need to be updated or inserted later.
     * @param local Other record in 'local' database.
     */
    public void syncUpdate(BulkBatch batch, PublicDocumentVersion local) {
        // Fails at once with this version's description, before any field is copied from local.
        if (local == null) {
            throw new NullPointerException("local = null for " + this);
        }

        // keep attributes of the local record
        favorite = local.favorite;
        // Favorite and offline-edit state come from the local row, not from this incoming copy.
        updatedWhileOffline = local.updatedWhileOffline;

        // copy isDownloaded flag, undownload discovery sheets and value calculators of the old version
        isDownloaded = local.isDownloaded;
        // For a discovery sheet, the local version's sheet is fully deleted through the batch and
        // isDownloaded is cleared, so the new version has to be downloaded again.
        if (isDiscoverySheet()) {
            DiscoverySheet sheet = local.dbGetDiscoverySheet();
            if (sheet != null) {
                sheet.fullDelete(batch);
                isDownloaded = false;
            }
        } else if (isValueCalculator()) {
            // The file path is computed from this incoming version; if that file exists it is
            // deleted and isDownloaded is cleared.
            File file = StorageFiles.getValueCalculatorFile(this);
            if (file.exists()) {
                file.delete();
                isDownloaded = false;
            }
        }
        // The version update is queued before the tag diff, which only adds join deletes and
        // inserts.
        batch.update(this);

        // get tags obsolete
        List<PublicDocumentTag> olds = PublicDocumentCache.getTagForVersion(local);
        // The tag diff relies on PublicDocumentTag.equals, which matches the same non-zero row id
        // or the same document id and tag id. Example: old joins {A,B}, new joins {B,C}: toDelete
        // ends as {A} and toInsert as {C}, so B is not touched.
        List<PublicDocumentTag> toDelete = new ArrayList<PublicDocumentTag>();
        toDelete.addAll(olds);
        toDelete.removeAll(getDocumentTags()); // tags not in new version
        for (PublicDocumentTag old : toDelete) {
            batch.delete(old);
        }

        // new tags need to be inserted
        List<PublicDocumentTag> toInsert = new ArrayList<PublicDocumentTag>();
        toInsert.addAll(getDocumentTags());
        // Removes joins that are already stored, so an unchanged tag is not inserted a second
        // time.
        toInsert.removeAll(olds); // tags not in old version
        for (PublicDocumentTag n : toInsert) {
            batch.insert(n);
        }
    }

    /**
     * Adds the corresponding object into the current write query, to fully delete the current object.
     *
     * @param batch the batch object which is used to batch objects which need to be updated or inserted later.
     */
    public void syncDelete(BulkBatch batch) {
        // The version row is queued first; its joins are then read from the stored copy fetched by
        // id, not from this object's collection.
        batch.delete(this);
        PublicDocumentVersion v = PublicDocumentVersionDao.getById(getId());
        // When there is no stored row, no joins are deleted and only the version delete stays
        // queued.
        if (v != null) {
            // remove tags of version
            for (PublicDocumentTag join : v.getDocumentTags()) {
                batch.delete(join);
            }
        }
    }

    public PublicDocument getDocument() {
        return document;
    }

    public boolean isLiveVersion() {
        return isLiveVersion;
    }

    public void setIsLiveVersion(boolean value) {
        this.isLiveVersion = value;
    }

    public boolean isFileDocument() {
        // A null type matches none of the four type checks.
        return type == DocumentType.FileDocument;
    }

    @Override
    public boolean isDiscoverySheet() {
        return type == DocumentType.DiscoverySheet;
    }

    @Override
    public boolean isValueCalculator() {
        return type == DocumentType.ValueCalculator;
    }

    @Override
    public boolean isDemoTool() {
        return type == DocumentType.DemoTool;
    }

    public Collection<PublicDocumentTag> getDocumentTags() {
        // ORMLite fills this with a lazy collection on loaded rows; on objects made by the
        // constructors here it stays null until setDocumentTags is called.
        return documentTags;
    }

    public void setDocumentTags(Collection<PublicDocumentTag> list) {
        this.documentTags = list;
    }

    public void setDocument(PublicDocument d) {
        this.document = d;
    }

    public void setPrePublished(boolean pre) {
        this.prePublished = pre;
    }

    public void setDateCreated(long d) {
        this.dateCreated = d;
    }

    public void setDatePublished(long d) {
        this.datePublished = d;
    }

    public void setFileCategoryId(int id) {
        this.fileCategoryId = id;
    }

    public void setUpdate(long u) {
        this.update = u;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int i) {
        this.id = i;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    @Override
    public int getNumber() {
        return number;
    }

    public void setNumber(int num) {
        this.number = num;
    }

    @Override
    public String getCategoryName(CVPLocale lang) {
        // Discovery sheets, value calculators and demo tools get a fixed localized label from
        // string resources; every other type looks up fileCategoryId in the given locale.
        if (isDiscoverySheet())
            return CvpApplication.getAppContext().getString(R.string.discovery_sheets);
        else if (isValueCalculator())
            return CvpApplication.getAppContext().getString(R.string.value_calculators);
        else if (isDemoTool())
            return CvpApplication.getAppContext().getString(R.string.demo_tools);
        else
            return FileCategoryRepo.getString(lang, fileCategoryId);
    }

    @Override
    public long getDate() {
        return dateCreated;
    }

    @Override
    public long getPublishedDateIfExists() {
        // When not pre-published, falls back to the creation date
        return prePublished ? datePublished : dateCreated;
    }

    @Override
    public long getPublishedDateIfExistsInMilliseconds() {
        // Converts seconds to milliseconds, for example 1,500 becomes 1,500,000.
        return getPublishedDateIfExists() * 1000L;
    }

    @Override
    public File getThumbnailFile(String part) {
        return StorageFiles.getDocumentImageFile(this, part);
    }

    /** Whether the document is marked as deleted. */
    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Method to get the first tag which is in the given category.
     *
     * @param category Category to search for
     * @return Tag which is in given category
     */
    public Tag getTag(Category category) {
        // Copies the lazy collection to an array, then returns the first tag, in collection order,
        // whose category is the same object as the given one, or null if there is none.
        PublicDocumentTag[] tags = documentTags.toArray(new PublicDocumentTag[documentTags.size()]);
        for (PublicDocumentTag pdt : tags) {
            // pdt.getTag() loads the tag's category through TagRepo when it is missing, so the
            // comparison does not see an unloaded null category.
            if (pdt.getTag().getCategory() == category) {
                return pdt.getTag();
            }
        }
        return null;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(Double points) {
        // The argument is unboxed, so passing null throws a NullPointerException.
        this.points = points;
    }

    /** Whether the document can be marked as new (i.e. show new icon in UI or not) */
    public boolean isNew() {
        // 3 * 24 * 60 * 60 = 259,200 seconds. A version created 2 days ago (172,800 seconds)
        // counts as new, and one created 4 days ago (345,600) does not. A dateCreated in the
        // future gives a negative age, which also counts as new.
        long newDocumentAge = 3 * 24 * 60 * 60; // 3 days
        return ((System.currentTimeMillis() / 1000) - dateCreated <= newDocumentAge);
    }

    @Override
    public long getDownloadSize() {
        if (isFileDocument() || isDemoTool()) {
            return fileSize;
        } else if (isDiscoverySheet() || isValueCalculator()) {
            // 10 * 1024 = 10,240 bytes, a fixed estimate for the two PDF-based types.
            return 10 * 1024; // Fake a 10Kb download
        }
        return 0; // other types
    }

    public void setIconToShow(int value) {
        this.iconToShow = value;
    }

    @Override
    public int getIconToShow() {
        return iconToShow;
    }

    @Override
    public boolean search(String lower_case_search_string_or_empty) {
        // An empty query matches every version without building the cache.
        if (lower_case_search_string_or_empty.length() == 0) {
            return true;
        } else {
            // Lower-cases the query again, so callers that pass mixed case still match the
            // lower-cased title.
            lower_case_search_string_or_empty = lower_case_search_string_or_empty.toLowerCase();

            if (cachedSearchString == null) {
                cachedSearchString = getTitle().toLowerCase();
            }
            return cachedSearchString.contains(lower_case_search_string_or_empty);
        }
    }

    public DocumentType getType() {
        return type;
    }

    public void setType(DocumentType t) {
        this.type = t;
    }


    @Override
    public String getDataFileName() {
        // isPDF reads extension before any type is checked, so extension must be set even for
        // discovery sheets and value calculators. Example: id 42 with extension mp4 gives 42.mp4,
        // and a discovery sheet with id 42 gives 42.pdf.
        if (isPDF() || isDiscoverySheet() || isValueCalculator()) {
            return getId() + ".pdf";
        }
        if (isMovie() || isMP3() || isImage()) {
            return getId() + "." + extension;
        }
        if (isYoutubeLink()) {
            return getId() + ".youtubeLink";
        }
        if (isNormalLink()) {
            return getId() + ".normalLink";
        }
        // Any extension not matched above ends in a RuntimeException that carries this version's
        // toString.
        throw new RuntimeException("Unknown public document version " + this);
    }

    @Override
    public String getExtension() {
        // Demo tools and versions with no type fall through every branch and throw.
        if (isFileDocument()) {
            return this.extension;
        } else if (isDiscoverySheet() || isValueCalculator()) {
            return "pdf";
        }
        throw new RuntimeException("Unknown extension for document " + this);
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getSmallThumbnailURL() {
        return smallThumbnailURL;
    }

    public void setSmallThumbnailURL(String smallThumbnailURL) {
        this.smallThumbnailURL = smallThumbnailURL;
    }

    public String getMediumThumbnailURL() {
        return mediumThumbnailURL;
    }

    public void setMediumThumbnailURL(String mediumThumbnailURL) {
        this.mediumThumbnailURL = mediumThumbnailURL;
    }

    public String getLargeThumbnailURL() {
        return largeThumbnailURL;
    }

    public void setLargeThumbnailURL(String largeThumbnailURL) {
        this.largeThumbnailURL = largeThumbnailURL;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getImages() {
        return images;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public String getFrames() {
        return frames;
    }

    public void setFrames(String frames) {
        this.frames = frames;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPDF() {
        return extension.equalsIgnoreCase("pdf");
    }

    @Override
    public boolean isMovie() {
        return extension.equalsIgnoreCase("mp4");
    }

    @Override
    public boolean isImage() {
        // jpg, jpeg and png all count as images, whatever their case.
        return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png");
    }

    @Override
    public boolean isMP3() {
        // m4a audio is grouped with mp3.
        return extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("m4a");
    }

    @Override
    public boolean isYoutubeLink() {
        return extension.equalsIgnoreCase("youtubeLink");
    }

    /**
     * @return discoverysheet if exists
     */
    public DiscoverySheet dbGetDiscoverySheet() {
        // Calling this for a version of another type throws.
        if (!isDiscoverySheet()) {
            throw new RuntimeException("Document not a DiscoverySheet: " + this);
        }
        return DiscoverySheetDao.getLatestByDocumentVersion(this);
    }

    public ValueCalculator dbGetValueCalculator() {
        if (!isValueCalculator()) {
            throw new RuntimeException("Document not a ValueCalculator: " + this);
        }
        ValueCalculator vc = null;
        // Rebuilds the calculator from the JSON array stored in this version's file; a missing
        // file, unreadable text or invalid JSON all give null.
        File valueCalculatorFile = StorageFiles.getValueCalculatorFile(this);
        if (valueCalculatorFile.exists()) {
            String valueCalculatorDefinition = StorageFiles.readFileToString(valueCalculatorFile);
            if (valueCalculatorDefinition != null) {
                try {
                    // The text is parsed into a JSONArray through the New Relic instrumentation
                    // wrapper; a JSONException is swallowed and vc stays null.
                    vc = new ValueCalculator(this, JSONArrayInstrumentation.init(valueCalculatorDefinition));
                } catch (JSONException e) {
                    // Ignore
                }
            }
        }
        return vc;
    }

    public DemoTool dbGetDemoTool() {
        if (!isDemoTool()) {
            throw new RuntimeException("Document not a DemoTool: " + this);
        }
        // After the same kind of type check, the demo tool is looked up by this version through
        // the DAO.
        return DemoToolDao.getByDocumentVersion(this);
    }
}
