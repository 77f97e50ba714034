/*
 * ORMLite entity for the hsse table that owns two lazily loaded child collections, HsseRule and
 * HsseOtherRule, and takes part in sync through ResourceObject. Each sync method only queues work
 * into a BulkBatch and cascades to the children, with the stored copy looked up by backendId
 * standing for the local state. syncUpdate chooses between insert, update with child
 * reconciliation, or nothing, and syncDelete removes the stored children too.
 * getResourcesToDownload gathers the files the child rules report.
 */
package com.cynovia.commercial.sales.cvp.db.models.hsse;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.util.VersionedFileName;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "hsse")
public class Hsse implements ResourceObject<Hsse> {

    public static final String PDF_DOCUMENT = "pdf";
    public static final String MP4_VIDEO = "mp4";
    public static final String JPG_IMAGE = "jpg";
    public static final String PNG_IMAGE = "png";
    public static final String DOCUMENT = "document";
    public static final String PREVIEW = "preview";
    public static final String VIDEO = "video";



    /**
     * id = true means the primary key is supplied, not generated; equals and hashCode use only
     * this value.
     */
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    int backendId;

    @DatabaseField
    String locale;

    @DatabaseField
    String description;

    @DatabaseField
    long dateUpdated;

    @DatabaseField
    long dateCreated;

    /**
     * eager = false makes this an ORMLite lazy collection, so iterating it queries the child table
     * rather than a preloaded list.
     */
    @ForeignCollectionField(eager = false)
    Collection<HsseRule> hsseRules;


    @ForeignCollectionField(eager = false)
    Collection<HsseOtherRule> hsseOtherRules;

    public Hsse() {
    }


    // ResourceObject interface implementation

    @Override
    public void syncCreate(BulkBatch b) {

        // The parent is queued before its children.
        b.insert(this);

        for (HsseRule hsseRule : this.getHsseRules()) hsseRule.syncCreate(b);
        for (HsseOtherRule hsseOtherRule : this.getHsseOtherRules()) hsseOtherRule.syncCreate(b);

    }

    @Override
    public void syncUpdate(BulkBatch b, long ts) {
        // The stored copy is matched on backendId, not on the primary key id.
        Hsse localObject = HsseRepository.getByBackendId(backendId);
        if( localObject==null )
        {
            b.insert( this );

            for (HsseRule hsseRule : this.getHsseRules()) hsseRule.syncCreate(b);
            for (HsseOtherRule hsseOtherRule : this.getHsseOtherRules()) hsseOtherRule.syncCreate(b);
        }
        else if( localObject.getDateUpdated() != this.getDateUpdated() )
        {
            // Reached only when dateUpdated differs, newer or older; equal values queue nothing at
            // all.
            for (HsseRule hsseRule : this.getHsseRules()) hsseRule.syncUpdate(b, 0);
            for (HsseOtherRule hsseOtherRule : this.getHsseOtherRules()) hsseOtherRule.syncUpdate(b, 0);

            // Stored children missing from the incoming collections are deleted: stored rules {A,
            // B} and incoming {B, C} queue syncUpdate for B and C and syncDelete for A. Membership
            // uses the collection's contains, so it depends on HsseRule and HsseOtherRule
            // equality.
            for(HsseRule hsseRule : localObject.getHsseRules() ) if( !(this.getHsseRules().contains(hsseRule)) ) hsseRule.syncDelete(b);
            for(HsseOtherRule hsseOtherRule : localObject.getHsseOtherRules() ) if( !(this.getHsseOtherRules().contains(hsseOtherRule)) ) hsseOtherRule.syncDelete(b);

            // The parent row is queued last, after its children have been reconciled.
            b.update(this);
        }
    }

    @Override
    public void syncDelete(BulkBatch b) {
        b.delete(this);

        // Children are taken from the stored copy rather than this instance, so the rows actually
        // in the database are removed; with no stored copy only this object's delete is queued.
        Hsse localObject = HsseRepository.getByBackendId(backendId);
        if( localObject!=null )
        {
            for( HsseRule hsseRule : localObject.getHsseRules() )
                hsseRule.syncDelete(b);

            for( HsseOtherRule hsseOtherRule : localObject.getHsseOtherRules() )
                hsseOtherRule.syncDelete(b);

        }
    }


    public List<VersionedFileName> getResourcesToDownload() {
        Hsse hsseObject = HsseRepository.getWithRulesByBackendId(backendId);
        ArrayList<VersionedFileName> resourcesToDownload = new ArrayList<>();

        // The list comes from this instance's own rule collections.
        resourcesToDownload = (ArrayList<VersionedFileName>) this.processResourcesToDownload();

        return resourcesToDownload;
    }

    private List<VersionedFileName> processResourcesToDownload() {
        List<VersionedFileName> localResourcesToDownload = new ArrayList<>();

        // A rule contributes at most one file and is skipped when it reports null; an other-rule
        // contributes a list, skipped when null or empty.
        for( HsseRule hsseRule : hsseRules )
        {
            VersionedFileName hsseRuleResourceStatus = hsseRule.getResourcesToDownload();
            if( hsseRuleResourceStatus!=null ) localResourcesToDownload.add( hsseRuleResourceStatus );
        }

        for( HsseOtherRule hsseOtherRule : hsseOtherRules )
        {
            List<VersionedFileName> hsseOtherRuleResourceStatusList = hsseOtherRule.getResourcesToDownload();
            if( hsseOtherRuleResourceStatusList!=null && hsseOtherRuleResourceStatusList.size()>0 )
                localResourcesToDownload.addAll( hsseOtherRuleResourceStatusList );
        }

        return localResourcesToDownload;
    }


    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBackendId() {
        return backendId;
    }

    public void setBackendId(int backendId) {
        this.backendId = backendId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Collection<HsseRule> getHsseRules() {
        return hsseRules;
    }

    public void setHsseRules(Collection<HsseRule> hsseRules) {
        this.hsseRules = hsseRules;
    }

    public Collection<HsseOtherRule> getHsseOtherRules() {
        return hsseOtherRules;
    }

    public void setHsseOtherRules(Collection<HsseOtherRule> hsseOtherRules) {
        this.hsseOtherRules = hsseOtherRules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hsse hsse = (Hsse) o;

        return id == hsse.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Hsse{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", locale='" + locale + '\'' +
                ", description='" + description + '\'' +
                ", dateUpdated=" + dateUpdated +
                ", dateCreated=" + dateCreated +
                ", hsseRules=" + hsseRules +
                '}';
    }

}
