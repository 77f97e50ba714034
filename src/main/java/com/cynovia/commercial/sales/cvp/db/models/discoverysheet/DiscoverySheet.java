/*
 * Downloads a version's discovery sheet modules from the server and stores the sheet, its modules
 * and their elements in one bulk batch. It then fetches the PNG of each image-map element and
 * marks the version as downloaded. Once loaded, getModules returns the modules as an array sorted
 * by sort order and cached on the instance. fullDelete queues each module's removal, together with
 * its elements, before the sheet's own in a batch the caller supplies.
 */
package com.cynovia.commercial.sales.cvp.db.models.discoverysheet;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.discoverysheet.DiscoverySheetParser;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

@DatabaseTable(tableName = "discoverySheets")
public class DiscoverySheet {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(foreign = true)
    PublicDocumentVersion document;

    /**
     * Lazy collection with no eager flag, so ORMLite reads the modules from the database when it
     * is iterated.
     */
    @ForeignCollectionField
    Collection<DiscoverySheetModule> discoverySheetModules;

    /**
     * Sorted copy built on the first getModules call. It is not a column and is never rebuilt, so
     * later changes to the collection do not show in it.
     */
    private DiscoverySheetModule[] cachedModules;

    public DiscoverySheet() {
    }

    /**
     * Loads the owning version from the database at construction time.
     */
    public DiscoverySheet(int versionId) {
        this.document = PublicDocumentVersionDao.getById(versionId);
    }

    public static void download(final PublicDocumentVersion version, final Runnable onFinish) {
        ApiRequests.getWithResponse("version/" + version.getId() + "/modules", new CvpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONArray response) {
                try {
                    BulkBatch batch = new BulkBatch();
                    HashMap<DiscoverySheetElement, String> imageElements = new HashMap<>();
                    DiscoverySheet sheet = DiscoverySheetParser.parseSheet(response);
                    sheet.setDocument(version);
                    batch.insert(sheet);

                    for (DiscoverySheetModule module : sheet.getModulesList()) {
                        batch.insert(module);
                        for (DiscoverySheetElement element : module.getElementsList()) {
                            batch.insert(element);
                            if (element.getType() == DiscoverySheetElement.ElementType_ImageMap) {
                                // getAttributeJsonObject parses the element's attr JSON; a parse
                                // error jumps to the catch and aborts the whole sheet.
                                String url = element.getAttributeJsonObject().optString("imagePng");
                                if (url != null && !url.isEmpty()) {
                                    imageElements.put(element, url);
                                }
                            }
                        }
                    }
                    batch.execute();

                    for (Map.Entry<DiscoverySheetElement, String> image : imageElements.entrySet()) {
                        Downloader.download(image.getValue(), StorageFiles.getDiscoverySheetImageMapFile(image.getKey()));
                    }

                    PublicDocumentVersionDao.refresh(version);
                    version.setDownloaded(true);
                    PublicDocumentVersionDao.update(version);
                } catch (Exception ex) {
                    Log.e("DS", "Insert of DiscoverySheet details failed", ex);
                }
            }

            @Override
            public void onFinish() {
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            // After a failed request the in-memory version is flagged as not downloaded; this
            // handler does not write that flag to the database.
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                version.setDownloaded(false);
            }
        });
    }

    @Override
    public String toString() {
        return "[DiscoverySheet id=" + id + "]";
    }

    public PublicDocumentVersion getDocument() {
        return document;
    }

    public void setDocument(PublicDocumentVersion document) {
        this.document = document;
    }

    /**
     * Sorts ascending by sort order; Arrays.sort on objects is stable, so modules with equal
     * orders keep collection order. Example: sort orders 3, 1, 2 come back as 1, 2, 3.
     */
    public DiscoverySheetModule[] getModules() {
        if (cachedModules == null) {
            cachedModules = discoverySheetModules.toArray(new DiscoverySheetModule[discoverySheetModules.size()]);
            Arrays.sort(cachedModules, new Comparator<DiscoverySheetModule>() {
                @Override
                public int compare(DiscoverySheetModule o1, DiscoverySheetModule o2) {
                    return o1.getSortOrder() - o2.getSortOrder();
                }
            });
        }
        return cachedModules;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDiscoverySheetModules(Collection<DiscoverySheetModule> modules) {
        discoverySheetModules = modules;
    }

    public Collection<DiscoverySheetModule> getModulesList() {
        return discoverySheetModules;
    }

    /**
     * Iterating the lazy collection reads the modules from the database; nothing is removed until
     * the caller executes the batch.
     */
    public void fullDelete(BulkBatch batch) {
        for (DiscoverySheetModule module : discoverySheetModules) {
            module.fullDelete(batch);
        }
        batch.delete(this);
    }
}
