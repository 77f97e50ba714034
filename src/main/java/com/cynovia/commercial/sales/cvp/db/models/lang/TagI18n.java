/*
 * Stores one localized tag name per locale as a row of the tagsI18n table. The static
 * updateTagI18n requests "tagI18n" from the service API, maps each JSON element to a new row,
 * collects all rows in one BulkBatch, executes it and then reloads TagI18nCache. The sync methods
 * add this row to a batch supplied by the caller.
 */
package com.cynovia.commercial.sales.cvp.db.models.lang;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "tagsI18n")
public class TagI18n implements ResourceObject<TagI18n> {

    @DatabaseField(generatedId = true)
    int id;
    /**
     * Set from the JSON key "i18n_id"; it is the tag this name translates, distinct from the
     * generated id.
     */
    @DatabaseField
    int tagId;
    @DatabaseField
    String name;
    @DatabaseField
    private String locale;

    public TagI18n() {
    }

    public TagI18n(int id) {
        this.id = id;
    }

    /**
     * Builds a row from its content; id stays 0 until the database assigns it.
     */
    public TagI18n(int tagId, String locale, String name) {
        this.tagId = tagId;
        this.locale = locale;
        this.name = name;
    }

    public static void updateTagI18n() {

        // One batch gathers every row of the response so it is written by a single execute.
        final BulkBatch list = new BulkBatch();

        ApiRequests.getWithResponse("tagI18n", new CvpResponseHandler() {

            @Override
            public void onSuccess(int i, JSONArray response) {
                logJSON("Response tagI18n\n" + response);
                JSONObject object;
                // Each element becomes a new row; the code only queues inserts.
                for (int j = 0; j < response.length(); j++) {
                    try {
                        object = response.getJSONObject(j);

                        TagI18n tagI18n = new TagI18n();
                        tagI18n.setTagId(object.getInt("i18n_id"));
                        tagI18n.setLocale(object.getString("locale"));
                        tagI18n.setName(object.getString("name"));

                        list.insert(tagI18n);

                    } catch (JSONException e) {
                        // A parse failure on any element aborts the handler before the batch runs
                        // or the cache reloads.
                        throw new RuntimeException(e);
                    }
                }

                try {
                    list.execute();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

                // Follows the successful write so the cache picks up the inserted rows.
                TagI18nCache.reload();

            }
        });
    }

    @Override
    public void syncCreate(BulkBatch list) {
        list.insert(this);
    }

    @Override
    public void syncUpdate(BulkBatch list, long timestamp) {
        list.update(this);
    }

    @Override
    public void syncDelete(BulkBatch list) {
        list.delete(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Same row id and same name are both required; locale is not compared.
        return obj instanceof TagI18n
                && ((TagI18n) obj).id == id
                && ((TagI18n) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        // Uses only id, matching the id check in equals.
        return id;
    }

    @Override
    public String toString() {
        // The value printed as id is tagId, not the row id.
        return "[TagI18n id=" + tagId + " name=" + name + " locale=" + locale
                + "]";
    }

    @Override
    public int getId() {
        return id;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
