/*
 * Stores one localized category name per locale as a row of the categoriesI18n table. The static
 * updateCategoryI18n requests "categoryI18n" from the service API, turns each JSON element into a
 * new row, queues every row in one BulkBatch, executes the batch and only then reloads
 * CategoryI18nCache so the cache sees the new rows. The sync methods instead queue this single row
 * into a batch owned by the caller, which decides when to execute it.
 */
package com.cynovia.commercial.sales.cvp.db.models.lang;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "categoriesI18n")
public class CategoryI18n implements ResourceObject<CategoryI18n> {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Filled from the JSON key "i18n_id"; it is the category the name belongs to, separate from
     * the generated row id.
     */
    @DatabaseField
    int categoryId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String locale;

    public CategoryI18n(int id) {
        this.id = id;
    }

    public CategoryI18n() {
    }

    public static void updateCategoryI18n() {
        // Created before the request and captured by the handler, so every row from one response
        // ends up in the same batch.
        final BulkBatch list = new BulkBatch();

        ApiRequests.getWithResponse("categoryI18n", new CvpResponseHandler() {

            @Override
            public void onSuccess(int i, JSONArray response) {
                logJSON("Response categoryI18n\n" + response);
                JSONObject object;
                // Each element becomes a new row whose id is left to the database; this code only
                // queues inserts.
                for (int j = 0; j < response.length(); j++) {
                    try {
                        object = response.getJSONObject(j);

                        CategoryI18n categoryI18n = new CategoryI18n();
                        categoryI18n.setCategoryId(object.getInt("i18n_id"));
                        categoryI18n.setLocale(object.getString("locale"));
                        categoryI18n.setName(object.getString("name"));

                        list.insert(categoryI18n);

                    } catch (JSONException e) {
                        // A missing key or a non-object element aborts the whole response, so the
                        // batch is never executed and the cache is not reloaded.
                        throw new RuntimeException(e);
                    }
                }

                try {
                    // Rows are written here in one go, after the whole response has parsed.
                    list.execute();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

                // Runs only after the batch executed without an SQLException, so the reload reads
                // the freshly written rows.
                CategoryI18nCache.reload();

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
    public int hashCode() {
        // Consistent with equals, which also requires matching row ids.
        return id;
    }

    @Override
    public String toString() {
        // The value shown as id is categoryId, not the row id.
        return "[CategoryI18n id='" + categoryId + "' name='"
                + name + "' locale='"
                + locale + "']";
    }

    @Override
    public boolean equals(Object obj) {
        // Two rows are equal only with the same generated id and the same name; the locale is not
        // compared.
        return obj instanceof CategoryI18n
                && ((CategoryI18n) obj).id == id
                && ((CategoryI18n) obj).name.equals(name);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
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
