/*
 * Stores one localized challenge name per locale as a row of the challengesI18n table. The static
 * updateChallengeI18n requests "challengeI18n" from the service API, builds a new row from each
 * JSON element, queues all rows in one BulkBatch, executes it and then reloads ChallengeI18nCache.
 * The sync methods queue just this row into a batch the caller owns and executes.
 */
package com.cynovia.commercial.sales.cvp.db.models.lang;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.lang.ChallengeI18nCache;
import com.cynovia.commercial.sales.cvp.db.models.ResourceObject;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "challengesI18n")
public class ChallengeI18n implements ResourceObject<ChallengeI18n> {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Taken from the JSON key "i18n_id"; identifies the challenge, while id is the generated row
     * key.
     */
    @DatabaseField
    int challengeId;
    @DatabaseField
    String name;
    @DatabaseField
    private String locale;

    public ChallengeI18n() {
    }

    public ChallengeI18n(int id) {
        this.id = id;
    }

    public static void updateChallengeI18n() {

        // Shared by all iterations of the handler so the whole response is written by a single
        // execute call.
        final BulkBatch list = new BulkBatch();

        ApiRequests.getWithResponse("challengeI18n", new CvpResponseHandler() {

            @Override
            public void onSuccess(int i, JSONArray response) {
                logJSON("Response challengeI18n\n" + response);
                JSONObject object;
                // Each element produces a fresh row with id left to the database.
                for (int j = 0; j < response.length(); j++) {
                    try {
                        object = response.getJSONObject(j);

                        ChallengeI18n challengeI18n = new ChallengeI18n();
                        challengeI18n.setChallengeId(object.getInt("i18n_id"));
                        challengeI18n.setLocale(object.getString("locale"));
                        challengeI18n.setName(object.getString("name"));

                        list.insert(challengeI18n);

                    } catch (JSONException e) {
                        // One bad element stops the loop, skipping both the batch execution and
                        // the cache reload.
                        throw new RuntimeException(e);
                    }
                }

                try {
                    // Nothing queued above reaches the database before this call.
                    list.execute();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

                // Reloaded only after a successful write, so the cache reflects the new rows.
                ChallengeI18nCache.reload();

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
    public String toString() {
        // The printed id is challengeId rather than the row id.
        return "[ChallengeI18n id=" + challengeId + ", name=" + name
                + " locale=" + locale + "]";
    }

    @Override
    public boolean equals(Object obj) {
        // Requires both the same row id and the same name; locale is ignored.
        return obj instanceof ChallengeI18n
                && ((ChallengeI18n) obj).id == id
                && ((ChallengeI18n) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        // Derived only from id, so rows that are equal under equals hash alike.
        return id + 31;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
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
