/*
 * Models a stored folder row and the link rows that tie it to tags, category tags, public document
 * versions and private documents, and applies server sync changes to that data. During sync,
 * syncCreate, syncUpdate and syncDelete look up the stored folder through FolderDao and queue
 * inserts, updates and deletes of the folder and its link rows into a BulkBatch. syncUpdate first
 * copies the stored packageAndSendFailed into the incoming object, and it only queues the folder
 * row when syncFieldEquals finds a change. Local edits go through addDocument and setCatTags,
 * which write link rows through the DAOs, and through setDirtyState, which records the pending
 * sync operation under the object's lock. A search text and a document update count are cached per
 * instance, and addDocument clears the count so it can be recomputed.
 */
package com.cynovia.commercial.sales.cvp.db.models.folder;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncHelper;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.util.TextHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "folders")
public class Folder implements ResourceObject<Folder> {

    /**
     * Generated on insert, but allowGeneratedIdInsert lets a folder that already carries a server
     * id keep it. equals, hashCode and every FolderDao lookup here key on this value.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    int id;

    @DatabaseField
    String name;

    @DatabaseField
    FolderType type;

    @DatabaseField
    String opportunityId;

    /**
     * Local-only flag: syncUpdate copies the stored value into the incoming server data and
     * syncFieldEquals ignores it, so a sync update keeps the value already on the device.
     */
    @DatabaseField
    boolean packageAndSendFailed;

    @DatabaseField
    String clientStreet;

    @DatabaseField
    String clientPostal;

    @DatabaseField
    String clientCity;

    @DatabaseField
    String clientCountry;

    @DatabaseField
    String clientAccountNumber;

    @DatabaseField
    String description;

    /**
     * Starts as a plain synchronized list for folders built in memory. When ORMLite loads a row it
     * assigns its own foreign collection here, and addDocument uses the instanceof List test to
     * tell the two apart.
     */
    @ForeignCollectionField(eager = false)
    Collection<FolderPublicDocument> folderDocuments = Collections.synchronizedList(new ArrayList<FolderPublicDocument>());

    @ForeignCollectionField(eager = false)
    Collection<FolderPrivateDocument> folderPrivateDocuments = Collections.synchronizedList(new ArrayList<FolderPrivateDocument>());

    /**
     * Has no initial value, so it stays null until ORMLite fills it, a setter assigns it or addTag
     * creates it. getTags treats null as empty.
     */
    @ForeignCollectionField(eager = false)
    Collection<FolderTag> folderTags;
    
    /**
     * Also null until loaded or set. getCatTags treats null as empty, but setCatTags clears it
     * directly.
     */
    @ForeignCollectionField(eager = false)
    Collection<FolderCatTag> folderCatTags;
    
    /**
     * Pending sync operation. The synchronized methods below read and write it so threads see one
     * value, while cloneFolder and toString read the field directly.
     */
    @DatabaseField
    SyncOperation dirtyState;

    /**
     * Lowercased text that search builds on first use and reuses afterwards.
     */
    private String cachedSearchString;
    /**
     * -1 means no count is cached. addDocument resets it to -1, and setCachedUpdateCount stores a
     * computed value.
     */
    private int cachedUpdateCount = -1;

    /**
     * Captures the call stack at construction time; cloneFolder gives the clone the original's
     * instance.
     */
    private Throwable created = new Throwable();

    public Folder() {

    }

    public Folder(int id) {
        this.id = id;
    }

    /**
     * Copies the server-side fields and takes the tag, category tag and public document
     * collections by reference. Private documents, packageAndSendFailed, dirtyState and the caches
     * keep this object's values.
     */
    public void update(Folder from) {
        this.id = from.getId();
        this.name = from.getName();
        this.type = from.getType();
        this.description = from.getDescription();
        this.folderTags = from.getFolderTags();
        this.folderCatTags = from.getFolderCatTags();
        this.clientAccountNumber = from.getClientAccountNumber();
        this.opportunityId = from.getOpportunityId();
        this.clientStreet = from.getClientStreet();
        this.clientCity = from.getClientCity();
        this.clientCountry = from.getClientCountry();
        this.clientPostal = from.getClientPostal();
        this.folderDocuments = from.getFolderPublicDocuments();
    }

    /**
     * Queues an insert of the folder. When FolderDao has no row with this id, it also queues
     * inserts of the link rows the object carries.
     */
    @Override
    public void syncCreate(BulkBatch batch) {
        batch.insert(this);
        if (FolderDao.getFolderById(this.id) == null) {
            batch.insert(this);
            batch.insertAll(getFolderTags());
            batch.insertAll(getFolderCatTags());
            batch.insertAll(getFolderPublicDocuments());
            batch.insertAll(getFolderPrivateDocuments());
        }
    }

    @Override
    public void syncUpdate(BulkBatch batch, long lastSyncedUpdatedAt) {
        // Reads the stored copy so that its link rows, not the incoming ones, are the ones deleted
        // or reconciled.
        Folder existingFolder = FolderDao.getFolderById(this.getId());
        if (existingFolder != null) {
            // Carries the local packageAndSendFailed into the incoming object before the object
            // can be written.
            updateFields(existingFolder);
            if (!syncFieldEquals(existingFolder)) {
                batch.update(this);
            }
            // Tags and category tags are replaced wholesale: every stored link is deleted and
            // every incoming one is inserted. A folder with tags 1 and 2 that receives 2 and 3
            // ends with 2 and 3, through two deletes and two inserts.
            batch.deleteAll(existingFolder.getFolderTags());
            batch.insertAll(this.getFolderTags());
            batch.deleteAll(existingFolder.getFolderCatTags());
            batch.insertAll(this.getFolderCatTags());
            // Document links go through SyncHelper.applySync, with the stored collection first and
            // the incoming one second, instead of the delete-and-insert used for tags.
            SyncHelper.applySync(existingFolder.getFolderPublicDocuments(), this.getFolderPublicDocuments(), batch);
            SyncHelper.applySync(existingFolder.getFolderPrivateDocuments(), this.getFolderPrivateDocuments(), batch);
        } else {
            batch.delete(this);
        }
    }

    @Override
    public void syncDelete(BulkBatch batch) {
        // Deletes follow the stored folder's collections. If no row exists for this id, nothing is
        // queued.
        Folder existingFolder = FolderDao.getFolderById(this.getId());
        if (existingFolder != null) {
            batch.delete(this);
            batch.deleteAll(existingFolder.getFolderTags());
            batch.deleteAll(existingFolder.getFolderCatTags());
            batch.deleteAll(existingFolder.getFolderPublicDocuments());
            batch.deleteAll(existingFolder.getFolderPrivateDocuments());
        }

    }

    @Override
    public boolean equals(Object another) {
        // Identity is the id alone. Two instances loaded separately for the same row are equal,
        // and unsaved folders that still have id 0 are equal to each other.
        return (another instanceof Folder) && ((Folder) another).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "[Folder " + id + " " + name + " dirtyState=" + dirtyState + "]";
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Personal folders always return the localized resource string, whatever name is stored. Other
     * types return the stored name, which may be null.
     */
    public String getName() {
        if (type == FolderType.PersonalFolder) {
            return CvpApplication.getAppContext().getString(R.string.my_personal_folder_upper);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FolderType getType() {
        return type;
    }

    public void setType(FolderType type) {
        this.type = type;
    }

    /**
     * Queries the link table on each call rather than searching the in-memory collection. A null
     * result means no link row was found for this folder and document.
     */
    public FolderPrivateDocument dbGetFolderPrivateDocument(PrivateDocument document) {
        return FolderPrivateDocumentDao.findFolderPrivateDocument(this, document);
    }

    public FolderPublicDocument dbGetFolderDocument(PublicDocumentVersion document) {

        return FolderPublicDocumentDao.findFolderPublicDocument(this, document);
    }

    public Collection<FolderPublicDocument> getFolderPublicDocuments() {
        return folderDocuments;
    }

    public void setFolderPublicDocuments(Collection<FolderPublicDocument> folderDocuments) {
        this.folderDocuments = folderDocuments;
    }

    public Collection<FolderPrivateDocument> getFolderPrivateDocuments() {
        return folderPrivateDocuments;
    }

    public void setFolderPrivateDocuments(Collection<FolderPrivateDocument> folderPrivateDocuments) {
        this.folderPrivateDocuments = folderPrivateDocuments;
    }

    public Collection<FolderTag> getFolderTags() {
        return folderTags;
    }

    public void setFolderTags(Collection<FolderTag> folderTags) {
        this.folderTags = folderTags;
    }
    
    
    /**
     * Builds a new array on each call, and a null collection gives an empty array.
     */
    public Tag[] getTags() {
        List<Tag> tags = new ArrayList<>();
        if (folderTags != null) {
            for (FolderTag ft : folderTags) {
                tags.add(ft.getTag());
            }
        }

        return tags.toArray(new Tag[tags.size()]);
    }
    
    /**
     * @return - array of category tags
     */
    public Tag[] getCatTags() {
        List<Tag> tags = new ArrayList<>();
        if (folderCatTags != null) {
            for (FolderCatTag ft : folderCatTags) {
                tags.add(ft.getTag());
            }
        }

        return tags.toArray(new Tag[tags.size()]);
    }

    /**
     * Rebuilds the category links from the given array, marks the folder for an Update sync and
     * saves it with the current time in whole seconds; for example, 1234567 ms becomes 1234.
     */
    public void setCatTags(Tag[] tags) {
        folderCatTags.clear();
        for (Tag tag : tags) {
        	if (AppConfig.debugMode) {
            Log.d("folderdbg", tag.toString());
        	}
            folderCatTags.add(new FolderCatTag(this, tag));
        }
        // If the folder is still pending Insert, setDirtyState keeps Insert rather than switching
        // to Update.
        setDirtyState(SyncOperation.Update);
        FolderDao.updateFolderWithSync(this, System.currentTimeMillis() / 1000);
    }

    public Collection<FolderCatTag> getFolderCatTags() {
        return folderCatTags;
    }

    public void setFolderCatTags(Collection<FolderCatTag> folderCatTags) {
        this.folderCatTags = folderCatTags;
    }

    /**
     * Compares only the server-synced scalar fields. packageAndSendFailed, dirtyState and all link
     * collections are left out, so a change limited to tags or documents never makes syncUpdate
     * queue the folder row.
     */
    public boolean syncFieldEquals(Folder other) {
        return this.type == other.type &&
                TextHelper.equalsSafe(this.name, other.name) &&
                TextHelper.equalsSafe(this.opportunityId, other.opportunityId) &&
                TextHelper.equalsSafe(this.clientStreet, other.clientStreet) &&
                TextHelper.equalsSafe(this.clientPostal, other.clientPostal) &&
                TextHelper.equalsSafe(this.clientCity, other.clientCity) &&
                TextHelper.equalsSafe(this.clientCountry, other.clientCountry) &&
                TextHelper.equalsSafe(this.clientAccountNumber, other.clientAccountNumber) &&
                TextHelper.equalsSafe(this.description, other.description);
    }

    /**
     * Copies the device-only fields from other into this object. syncUpdate calls it with the
     * stored folder.
     */
    public void updateFields(Folder other) {
        this.packageAndSendFailed = other.packageAndSendFailed;
    }

    /**
     * Skips links marked deleted and loads the matching document versions by id in one DAO call. A
     * folder without live links passes an empty id array.
     */
    public PublicDocumentVersion[] dbGetDocuments() {
        List<Integer> tails = new ArrayList<>();

        if (folderDocuments != null) {
            for (FolderPublicDocument doc : folderDocuments) {
                if (!doc.isDeleted()) {
                    tails.add(doc.getDocument().getId());
                }
            }
        }
        return PublicDocumentVersionDao.getByIds(tails.toArray(new Integer[tails.size()]));
    }

    /**
     * Same filtering as dbGetDocuments, but returns the ids without loading the versions.
     */
    public Integer[] getDocumentIds() {
        List<Integer> docs = new ArrayList<>();
        if (folderDocuments != null) {
            for (FolderPublicDocument doc : folderDocuments) {
                if (!doc.isDeleted()) {
                    docs.add(doc.getDocument().getId());
                }
            }
        }

        return docs.toArray(new Integer[docs.size()]);
    }

    /**
     * Relies on Tag's own equals to find the match.
     */
    public boolean containsTag(Tag tag) {
        return Arrays.asList(getTags()).contains(tag);
    }

    /**
     * Null tags are ignored, and a tag whose id is already linked is not added again. For example,
     * with tags 5 and 7 linked, adding 7 leaves the collection unchanged. No DAO call is made
     * here.
     */
    public void addTag(Tag t) {

        if (t == null) {
            return;
        }

        if (folderTags == null) {
            folderTags = new ArrayList<FolderTag>();
        }

        // Built from the id alone, because the duplicate check below compares only tag ids.
        FolderTag ft = new FolderTag(this, t.getId());

        for (FolderTag chk : folderTags) {
            if (chk.tag.getId() == ft.tag.getId()) {
                ft = null;
                break;
            }
        }

        if (ft != null)
            folderTags.add(ft);
    }

    public void addDocuments(AbstractDocument... documents) {
        for (AbstractDocument doc : documents) {
            this.addDocument(doc);
        }
    }

    /**
     * A document that already has a link row gets that row set back to CREATE with a fresh
     * timestamp, instead of getting a second row. A new link is written through the DAO only when
     * the collection is a plain List, because an ORMLite foreign collection writes the row itself
     * on add, and creating it here too would insert it twice.
     */
    public void addDocument(AbstractDocument doc) {
        // Checked for every document, public or private. A folder whose collection was set to null
        // needs one from initFolderDocuments or a setter first.
        if (this.folderDocuments == null) {
            throw new NullPointerException("folderDocuments = null");
        }

        if (doc.isPublicDocumentVersion()) {
            FolderPublicDocument dbFolderPublicDocument = this.dbGetFolderDocument(doc.asPublicDocumentVersion());
            PublicDocumentVersion publicDocumentVersion = doc.asPublicDocumentVersion();
            if (dbFolderPublicDocument == null) {
                FolderPublicDocument folderPublicDocument = new FolderPublicDocument(this, publicDocumentVersion);
                // The new link's icon comes from LiveVersionUpdater, which compares this version
                // against the folder.
                int iconToShow = LiveVersionUpdater.classifyVersion(this, doc.asPublicDocumentVersion());
                if (AppConfig.debugMode) {
                Log.d("folderdbg", "addDocument 1");
                Log.d("folderdbg", "iconToShow=" + iconToShow);
                }
                folderPublicDocument.setIconToShow(iconToShow);
                // For these three document kinds, the ids that getOlderVersionIds returns for this
                // folder and version get icon value 1.
                if (publicDocumentVersion.isDiscoverySheet() || publicDocumentVersion.isValueCalculator() || publicDocumentVersion.isDemoTool()) {
                    List<Integer> olderVersions = FolderPublicDocumentDao.getOlderVersionIds(this, publicDocumentVersion);
                    LiveVersionUpdater.setIconToShow(1, olderVersions);
                }
                // this document wasn't in the folder
                if (this.folderDocuments instanceof List) {
                    FolderPublicDocumentDao.createFolderPublicDocument(folderPublicDocument);
                }
                this.folderDocuments.add(folderPublicDocument);
            } else {
                dbFolderPublicDocument.setInsert();
                FolderPublicDocumentDao.updateFolderPublicDocument(dbFolderPublicDocument);
            }
        } else if (doc.isPrivateDocument()) {
            FolderPrivateDocument dbFolderPrivateDocument = this.dbGetFolderPrivateDocument(doc.asPrivateDocument());
            if (dbFolderPrivateDocument == null) {
                FolderPrivateDocument fpd = new FolderPrivateDocument(this, doc.asPrivateDocument());
                // Unlike the public collection, a missing private collection is created here
                // rather than rejected.
                if (this.folderPrivateDocuments == null) {
                    this.folderPrivateDocuments = Collections.synchronizedList(new ArrayList<FolderPrivateDocument>());
                }
                // this document wasn't in the folder
                if (this.folderPrivateDocuments instanceof List) {
                    // A database failure is rethrown unchecked, so the link is not added to the
                    // collection and the update count is not reset.
                    try {
                        FolderPrivateDocumentDao.getDao().create(fpd);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
                this.folderPrivateDocuments.add(fpd);
            } else {
                dbFolderPrivateDocument.setInsert();
                FolderPrivateDocumentDao.updateFolderPrivateDocument(dbFolderPrivateDocument);
            }
        }
        // Clears the cached update count so the next reader recomputes it.
        resetUpdateCount();
    }

    public Tag getTag(Category category) {
        return category.getTag(this.getTags());
    }

    /**
     * Puts each non-empty part on its own line and joins city and postal code with " - " when both
     * are present. With street "Main 1", city "Town", postal "1234" and no country, the result is
     * "Main 1\nTown - 1234\n". With only a postal code it is "1234\n", and with nothing set it is
     * empty.
     */
    public String getClientFullAddress() {
        StringBuilder address = new StringBuilder();
        if (clientStreet != null && clientStreet.length() > 0) {
            address.append(clientStreet).append("\n");
        }
        if (clientPostal != null && clientPostal.length() > 0
                || clientCity != null && clientCity.length() > 0) {
            if (clientCity != null && clientCity.length() > 0) {
                address.append(clientCity);
            }
            if (clientCity != null && clientCity.length() > 0
                    && clientPostal != null && clientPostal.length() > 0) {
                address.append(" - ");
            }
            if (clientPostal != null && clientPostal.length() > 0) {
                address.append(clientPostal);
            }
            address.append("\n");
        }
        if (clientCountry != null && clientCountry.length() > 0) {
            address.append(clientCountry).append("\n");
        }

        return address.toString();
    }

    public boolean isPersonalFolder() {
        return this.type == FolderType.PersonalFolder;
    }


    public synchronized SyncOperation getDirtyState() {
        return this.dirtyState;
    }

    /**
     * Any state can be replaced except Insert by Update. Insert followed by Delete becomes Delete,
     * and Update followed by Insert becomes Insert.
     */
    public synchronized void setDirtyState(SyncOperation syncOperation) {
        if (this.dirtyState == SyncOperation.Insert && syncOperation == SyncOperation.Update) {
            // an inserted folder keeps the Insert state when it is updated
            return;
        }
        this.dirtyState = syncOperation;
    }

    public synchronized void clearDirtyState() {
        // Null is also the value a newly built folder starts with.
        dirtyState = null;
    }

    public void resetUpdateCount() {
        cachedUpdateCount = -1;
    }

    public int getCachedUpdateCount() {
        return cachedUpdateCount;
    }

    public void setCachedUpdateCount(int count) {
        cachedUpdateCount = count;
    }

    /**
     * @return the first letter of the name, or an empty string
     */
    public String getIndexLabel() {
        // Uses getName, so a personal folder is indexed by its localized label.
        String name = getName();
        return name.length() > 0 ? name.substring(0, 1) : "";
    }

    /**
     * An empty query matches every folder. Otherwise the query is lowercased and looked up as a
     * substring of a cached text made from the name, the type label and fields chosen by the
     * presenter's presentation type; for example, "ACM" matches a folder named "Acme Corp".
     */
    public boolean search(String search, FolderActivity folderActivity) {

        boolean result = false;

        if (search.length() == 0)
            result = true;
        else {
            search = search.toLowerCase();
            // Built only on the first non-empty search. Later calls reuse it even if the folder's
            // fields or the presentation type change.
            if (cachedSearchString == null) {
                StringBuilder sb = new StringBuilder();

                sb.append(getName()).append(" ");
                sb.append(getType() != null ? getType().getLabel() : " ").append(" ");
                String presentationType = folderActivity.getPresenter().getPresentationType();
                // GC adds the opportunity id. GC and DISTRIBUTOR add the account number and the
                // names of this folder's tags in the categories of presenter filters 3 and 4. UIB
                // adds the description.
                if (presentationType.equals("GC")) {
                    sb.append(getOpportunityId()).append(" ");
                }
                if (presentationType.equals("GC") || presentationType.equals("DISTRIBUTOR")) {
                    sb.append(getClientAccountNumber()).append(" ");
                    // getTag picks this folder's tag for the category; a null result leaves the
                    // name out.
                    Tag tag3 = getTag(CategoryRepo.getById(folderActivity.getPresenter().getCategoryFilter(3).getCategoryId()));
                    Tag tag4 = getTag(CategoryRepo.getById(folderActivity.getPresenter().getCategoryFilter(4).getCategoryId()));
                    if (tag3 != null)
                        sb.append(tag3.getName()).append(" ");
                    if (tag4 != null)
                        sb.append(tag4.getName()).append(" ");
                } else if (presentationType.equals("UIB")) {
                    sb.append(getDescription()).append(" ");
                }

                cachedSearchString = sb.toString().toLowerCase();
            }
            result = cachedSearchString.contains(search);
        }
        return result;
    }

    public String getOpportunityId() {
        return opportunityId;
    }

    public void setOpportunityId(String opportunityId) {
        this.opportunityId = opportunityId;
    }

    public boolean isPackageAndSendFailed() {
        return packageAndSendFailed;
    }

    public void setPackageAndSendFailed(boolean isPackageAndSendFailed) {
        this.packageAndSendFailed = isPackageAndSendFailed;
    }

    public String getClientStreet() {
        return clientStreet;
    }

    public void setClientStreet(String clientStreet) {
        this.clientStreet = clientStreet;
    }

    public String getClientPostal() {
        return clientPostal;
    }

    public void setClientPostal(String clientPostal) {
        this.clientPostal = clientPostal;
    }

    public String getClientCity() {
        return clientCity;
    }

    public void setClientCity(String clientCity) {
        this.clientCity = clientCity;
    }

    public String getClientCountry() {
        return clientCountry;
    }

    public void setClientCountry(String clientCountry) {
        this.clientCountry = clientCountry;
    }

    public String getClientAccountNumber() {
        return clientAccountNumber;
    }

    public void setClientAccountNumber(String clientAccountNumber) {
        this.clientAccountNumber = clientAccountNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copies every persisted field plus dirtyState and created. The tag, category tag and document
     * collections are shared, not copied, so adding through the clone changes the original too.
     * The search and update-count caches start empty.
     */
    public Folder cloneFolder() {
        Folder clone = new Folder();
        clone.id = this.id;
        clone.name = this.name;
        clone.type = this.type;
        clone.description = this.description;
        clone.folderTags = this.folderTags;
        clone.folderCatTags = this.folderCatTags;
        clone.opportunityId = this.opportunityId;
        clone.packageAndSendFailed = this.packageAndSendFailed;
        clone.clientStreet = this.clientStreet;
        clone.clientPostal = this.clientPostal;
        clone.clientCity = this.clientCity;
        clone.clientCountry = this.clientCountry;
        clone.clientAccountNumber = this.clientAccountNumber;
        clone.folderDocuments = this.folderDocuments;
        clone.folderPrivateDocuments = this.folderPrivateDocuments;
        clone.dirtyState = this.dirtyState;
        clone.created = this.created;
        return clone;
    }

    public void clearTags() {
        if (folderTags != null)
            folderTags.clear();
    }

    public void initFolderDocuments() {
        // A plain ArrayList, so addDocument creates new public link rows through the DAO itself.
        folderDocuments = new ArrayList<>();
    }

}
