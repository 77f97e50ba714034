/*
 * Keeps the favorite flags of public and private documents in the local database in step with the
 * user's record on the server. setFavorite writes one flag locally, syncFavorites reads every
 * flagged id and PUTs both lists to user/me, and restoreFavorites does the reverse: it clears all
 * local flags and sets them again from a user JSON object. Database errors are rethrown unchecked
 * in all three.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoritesSync {

    /**
     * Public documents are matched by baseId, so every stored version sharing that base changes
     * together; private documents are matched by backendId.
     */
    public static void setFavorite(AbstractDocument document, boolean favorite) {
        try {
            if (document.isPublicDocumentVersion()) {
                UpdateBuilder<PublicDocumentVersion, Integer> update =
                        PublicDocumentVersionDao.getDao().updateBuilder();
                update.where().eq("baseId", document.getBaseId());
                update.updateColumnValue("favorite", favorite);
                update.update();
            } else {
                PrivateDocument doc = document.asPrivateDocument();
                UpdateBuilder<PrivateDocument, Integer> update =
                        PrivateDocumentDao.getDao().updateBuilder();
                update.where().eq("backendId", doc.getBackendId());
                update.updateColumnValue("favorite", favorite);
                update.update();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the full current set rather than a change, stamped in Unix seconds; a set with no
     * favorites goes out as an empty array.
     */
    public static void syncFavorites(final Runnable onComplete) {
        JSONObject params = new JSONObject();
        try {
            params.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JSONArray array = new JSONArray();
        try {
            Where<PrivateDocument, Integer> where = PrivateDocumentDao.getDao()
                    .queryBuilder().distinct()
                    .selectColumns("backendId").where();
            where.eq("favorite", true);
            for (PrivateDocument document : where.query()) {
                array.put(document.getBaseId());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // A literal key with a JSONArray value cannot make put fail, so the checked exception is
        // ignored.
        try {
            params.put("favorites_privatedocuments", array);
        } catch (JSONException ignored) {
        }

        JSONArray publicArray = new JSONArray();
        try {
            // distinct on baseId gives one entry per base even when several of its versions are
            // marked favorite.
            Where<PublicDocumentVersion, Integer> where = PublicDocumentVersionDao.getDao()
                    .queryBuilder().distinct()
                    .selectColumns("baseId").where();
            where.eq("favorite", true);
            for (PublicDocumentVersion version : where.query()) {
                publicArray.put(version.getBaseId());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try {
            params.put("favorites_documents", publicArray);
        } catch (JSONException ignored) {
        }

        // onComplete runs on both success and failure, so callers cannot tell whether the server
        // accepted the lists.
        ApiRequests.putJson("user/me", params, new CvpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Works on the default executor, so it returns before the database changes; SQL and JSON
     * errors are thrown on that executor's thread, not to the caller.
     */
    public static void restoreFavorites(final JSONObject user) {
        IsolatedAsyncTask.runOnDefaultExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing every flag first makes the server lists decide: a document missing
                    // from them ends up not favorite, and a missing key leaves all flags false.
                    UpdateBuilder<PublicDocumentVersion, Integer> update =
                            PublicDocumentVersionDao.getDao().updateBuilder();
                    update.updateColumnValue("favorite", false);
                    update.update();

                    UpdateBuilder<PrivateDocument, Integer> updatePrivate =
                            PrivateDocumentDao.getDao().updateBuilder();
                    updatePrivate.updateColumnValue("favorite", false);
                    updatePrivate.update();

                    if (user.has("favorites_documents")) {
                        JSONArray array = user.getJSONArray("favorites_documents");
                        // An empty array is skipped so that no OR of zero clauses is built.
                        if (array.length() > 0) {
                            update = PublicDocumentVersionDao.getDao().updateBuilder();
                            Where<PublicDocumentVersion, Integer> where = update.where();
                            // Each id adds an eq clause, and or(n) then merges the last n clauses
                            // into one OR, so ids [3, 7] become baseId = 3 OR baseId = 7; getInt
                            // throws JSONException on a non-numeric entry.
                            for (int i = 0; i < array.length(); i++) {
                                where.eq("baseId", array.getInt(i));
                            }
                            where.or(array.length());
                            update.updateColumnValue("favorite", true);
                            update.update();
                        }
                    }

                    if (user.has("favorites_privatedocuments")) {
                        JSONArray array = user.getJSONArray("favorites_privatedocuments");
                        // Same pattern for private documents, matched on backendId.
                        if (array.length() > 0) {
                            updatePrivate = PrivateDocumentDao.getDao().updateBuilder();
                            Where<PrivateDocument, Integer> where = updatePrivate.where();
                            for (int i = 0; i < array.length(); i++) {
                                where.eq("backendId", array.getInt(i));
                            }
                            where.or(array.length());
                            updatePrivate.updateColumnValue("favorite", true);
                            updatePrivate.update();
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

}
