/*
 * Stores one titled, ordered section of a discovery sheet, together with its elements, a sync
 * operation and a timestamp. getElements returns the elements sorted by sort order and caches that
 * array. fullDelete queues each element's delete and then the module's own.
 */
package com.cynovia.commercial.sales.cvp.db.models.discoverysheet;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class DiscoverySheetModule {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int moduleId;
    @DatabaseField
    private String title;
    @DatabaseField
    private int sort_order;
    @DatabaseField
    private SyncAction operation;
    @DatabaseField
    private long timeStamp;

    /**
     * Foreign key to the owning sheet, stored under the discoverysheet_id column; toString prints
     * this sheet too.
     */
    @DatabaseField(foreign = true, columnName = "discoverysheet_id")
    DiscoverySheet discoverySheet;

    /**
     * Lazy collection, so ORMLite reads the elements from the database when it is iterated.
     */
    @ForeignCollectionField(eager = false)
    Collection<DiscoverySheetElement> discoverySheetElements;

    /**
     * Built once by getElements and never rebuilt; it is not a column.
     */
    private DiscoverySheetElement[] cachedElements;

    public DiscoverySheetModule() {
    }

    @Override
    public String toString() {
        return "[DiscoverySheetModule moduleId=" + moduleId + " discoverySheet=" + discoverySheet + "]";
    }

    /**
     * Getters and setters
     */
    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public void setModuleId(int id) {
        this.moduleId = id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortOrder(int order) {
        this.sort_order = order;
    }

    public void setOperation(SyncAction operation) {
        this.operation = operation;
    }

    public void setDiscoverySheetElements(Collection<DiscoverySheetElement> elements) {
        discoverySheetElements = elements;
    }

    public void setDiscoverySheet(DiscoverySheet discoverySheet){
        this.discoverySheet = discoverySheet;
    }

    public DiscoverySheetElement[] getElements() {
        /**
         * Caches elements array to speed up further usages
         */
        if (cachedElements == null) {
            cachedElements = discoverySheetElements.toArray(new DiscoverySheetElement[discoverySheetElements.size()]);
            // Sorts ascending by sort order, and the stable object sort keeps elements with equal
            // orders in collection order. Example: orders 2, 0, 1 come back as 0, 1, 2.
            Arrays.sort(cachedElements, new Comparator<DiscoverySheetElement>() {
                @Override
                public int compare(DiscoverySheetElement lhs, DiscoverySheetElement rhs) {
                   return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
        }

        return cachedElements;
    }

    public Collection<DiscoverySheetElement> getElementsList() {
        return discoverySheetElements;
    }

    /**
     * Queues only the elements and then the module; nothing runs until the caller executes the
     * batch.
     */
    public void fullDelete(BulkBatch batch) {
        for (DiscoverySheetElement element : discoverySheetElements) {
            batch.delete(element);
        }
        batch.delete(this);
    }
}
