/*
 * Fills the local file category table from the server's filecategoryI18n list and keeps the
 * repository cache in step with it. As a sync step it fetches only when the table is empty, writes
 * all parsed categories in one bulk batch, refreshes the cache and chains NextSyncStep. When
 * categories are already present it only refreshes the cache and chains. syncFileCategories is a
 * separate entry point that clears the table first and reports through a caller-supplied Runnable
 * instead of chaining.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;
import com.cynovia.commercial.sales.cvp.db.models.FileCategory;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.FileCategoryParser;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync step for file categories
 */
public class FileCategorySync extends SyncStep {
    @Override
    protected final void performStep() {
        if (FileCategoryRepo.isEmpty()) {
            ApiRequests.getWithResponse("filecategoryI18n", new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONArray response) {
                    final BulkBatch bulkBatch = new BulkBatch();
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject fileCategoryJson = response.getJSONObject(i);
                            FileCategory fileCategory = FileCategoryParser.parseFileCategory(fileCategoryJson);
                            bulkBatch.insert(fileCategory);
                        }
                    } catch (JSONException e) {
                        // A malformed element aborts the step by throwing, so nothing is written
                        // and NextSyncStep is not chained.
                        throw new RuntimeException(e);
                    }

                    try {
                        bulkBatch.execute();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }

                    // The cache is reloaded only after the batch is written, so it reflects the
                    // new rows.
                    FileCategoryRepo.refreshCache();
                    chainStep(new NextSyncStep());
                }
            });
        } else {
            // Categories are already stored, so no request is made; only the cache is reloaded
            // before moving on.
            FileCategoryRepo.refreshCache();
            chainStep(new NextSyncStep());
        }
    }

    @Override
    protected final String getStepName() {
        return FileCategorySync.class.getSimpleName();
    }

    // Replaces all stored file categories with the server's list, then runs the callback
    public final void syncFileCategories(final Runnable callback) {
        ApiRequests.getWithResponse("filecategoryI18n", new CvpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONArray response) {
                final BulkBatch bulkBatch = new BulkBatch();
                try {
                    // Every existing row is deleted before the new list is parsed, and a SQL error
                    // in this block is only printed while the method carries on to the batch.
                    FileCategoryRepo.getDao().deleteBuilder().delete();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject fileCategoryJson = response.getJSONObject(i);
                        FileCategory fileCategory = FileCategoryParser.parseFileCategory(fileCategoryJson);
                        bulkBatch.insert(fileCategory);
                        FileCategoryRepo.getDao().create(fileCategory);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                try {
                    bulkBatch.execute();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

                // The callback is called only from onSuccess, after the cache reload.
                FileCategoryRepo.refreshCache();
                callback.run();
            }
        });
    }
}
