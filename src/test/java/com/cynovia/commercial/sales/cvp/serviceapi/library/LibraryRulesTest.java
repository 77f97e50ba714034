/*
 * Checks the rules the library rests on: which documents a library query returns per tab, type and
 * tags, which version of a document counts as live, how material changes made offline are queued
 * and later sent, and which viewer opens each kind of document. addDocument puts a one-version
 * file document on the server, and it must run before sign-in, because the rows reach the device
 * by the sign-in sync. ids runs a LibraryDocumentQuery and returns the document ids in query
 * order. setOnline switches the shadow network state that DocumentSync sees, and IGNORE serves
 * calls whose outcome the test reads from the server instead.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryAdapter.LibrarySection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Rules the library jobs rest on: library queries, live versions, the offline material queue. */
public class LibraryRulesTest extends BackendTest {

    /**
     * The version gets the same id as the document, so the tests can name both by one number.
     */
    private void addDocument(int id, int... tags) throws Exception {
        JSONArray tagIds = new JSONArray();
        for (int tag : tags) tagIds.put(tag);
        server.store().rows("document").put(new JSONObject().put("id", id).put("type", "fileDocument").put("versions", new JSONArray().put(
                new JSONObject().put("id", id).put("type", "fileDocument").put("base_file_id", id).put("number", 1).put("title", "Doc " + id)
                        .put("tags", tagIds).put("date_created", 1700000000).put("date_published", 1700000000).put("extension", "pdf")
                        .put("url", "{files}docs/" + id + ".pdf").put("filesize", 700).put("file_category_id", 1))));
    }

    /**
     * A null type applies no type filter, and each tag id is looked up in the local TagRepo, so
     * the tags must already be synced.
     */
    private static List<Integer> ids(LibrarySection tab, DocumentType type, int... tags) {
        LibraryDocumentQuery query = new LibraryDocumentQuery();
        query.setTab(tab);
        query.setDocumentType(type);
        Tag[] selected = new Tag[tags.length];
        for (int i = 0; i < tags.length; i++) selected[i] = TagRepo.getById(tags[i]);
        query.setTags(selected);
        List<Integer> ids = new ArrayList<>();
        for (AbstractDocument document : query.getDocuments()) ids.add(document.getId());
        return ids;
    }

    @Test
    public void libraryListsLiveVersionsByTagsAndTheFavourites() throws Exception {
        // 141 carries tags 12 and 21; 142 carries 11 and 22.
        addDocument(141, 12, 21);
        addDocument(142, 11, 22);
        // Materials 2 and 3 belong to the signed-in user.
        for (int id = 2; id <= 3; id++) {
            server.store().rows("material").put(new JSONObject().put("id", id).put("_owner", SignedIn.EMAIL).put("operation", 1)
                    .put("title", "M" + id).put("external_link", "https://www.example.com/" + id).put("date_created", 1700000000));
        }
        SignedIn.signIn(server, app);

        List<Integer> all = ids(LibrarySection.Library, null);
        assertTrue(all.toString(), all.containsAll(List.of(1001, 2001, 141, 142)));
        // 1002 is left out while 1001 is listed; the next test shows 1002 as the latest published
        // version of 1001's document.
        assertFalse(all.toString(), all.contains(1002));
        List<Integer> either = ids(LibrarySection.Library, null, 11, 12, 21);
        // 141 (tags 12, 21) is listed but 142 (tags 11, 22) is not, so one matching tag is not
        // enough for this query.
        assertTrue(either.toString(), either.containsAll(List.of(1001, 141)) && !either.contains(142));
        List<Integer> one = ids(LibrarySection.Library, DocumentType.FileDocument, 11);
        // 141 lacks tag 11 and is left out; 2001 is left out as well.
        assertTrue(one.toString(), one.containsAll(List.of(1001, 142)) && !one.contains(141) && !one.contains(2001));
        assertEquals(List.of(1001), ids(LibrarySection.Updates, null));

        // Favourites: live public versions, then the favourite materials.
        PrivateDocument material = PrivateDocumentDao.getByBackendId(2);
        FavoritesSync.setFavorite(material, true);
        FavoritesSync.setFavorite(PublicDocumentVersionDao.getDao().queryForId(2001), true);
        // material.getId() is the local id, not the backend id 2.
        assertEquals(List.of(2001, material.getId()), ids(LibrarySection.Favorites, null));
    }

    @Test
    public void theFolderVersionStaysLiveAndIsMarkedUpdatable() throws Exception {
        SignedIn.signIn(server, app);
        // 1001 is the version folder 502 holds; 1002 is a newer published version of the same
        // document.
        PublicDocumentVersion v1 = PublicDocumentVersionDao.getDao().queryForId(1001);
        PublicDocumentVersion v2 = PublicDocumentVersionDao.getDao().queryForId(1002);
        assertTrue(v1.isLiveVersion() && v1.isUpdatable());
        assertFalse(v2.isLiveVersion() || v2.isUpdatable());
        // Although 1002 is the latest published version, 1001 stays live and updatable, and 1002
        // is neither.
        assertEquals(1002, PublicDocumentVersionDao.getLatestPublished(v1).getId());
        assertEquals(Integer.valueOf(2), FolderPublicDocumentDao.getDocumentIconMap(FolderDao.getFolderById(502)).get(1001));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The wifi network's available flag is always true; only the connected state and the
        // isConnected argument follow online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /**
     * Empty callback for calls whose result the test checks through the server's rows and
     * requests.
     */
    private static final DocumentSync.UploadCallback IGNORE = new DocumentSync.UploadCallback() {
        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onDocument(PrivateDocument doc) {
        }
    };

    private void signInWithNotes() throws Exception {
        // Material 7001 with a downloadable file, owned by the signed-in user.
        server.store().rows("material").put(new JSONObject().put("id", 7001).put("_owner", SignedIn.EMAIL).put("operation", 1)
                .put("title", "Notes").put("original_filename", "Notes.pdf").put("url", "{files}materials/7001/Notes.pdf").put("date_created", 1700000000));
        SignedIn.signIn(server, app);
    }

    /** A delete the server refuses is reported to the caller, who would otherwise wait for good. */
    @Test
    public void aRefusedDeleteIsReported() throws Exception {
        signInWithNotes();
        server.failNext("material/7001", 500, "Server error");
        // One-element array, because the anonymous callback cannot assign a local variable.
        final Throwable[] error = {null};
        DocumentSync.deleteDocument(PrivateDocumentDao.getByBackendId(7001), new DocumentSync.UploadCallback() {
            @Override
            public void onError(Throwable t) {
                error[0] = t;
            }

            @Override
            public void onDocument(PrivateDocument doc) {
            }
        });
        // waitUntil returns false after 20000 ms without an error, which fails the assertion.
        assertTrue(SignedIn.waitUntil(() -> error[0] != null, 20000));
    }

    @Test
    public void offlineMaterialChangesAreSentWhenOnlineAndDownloadsGoOn() throws Exception {
        signInWithNotes();
        File dir = Files.createTempDirectory("upload").toFile();
        File kept = new File(dir, "Kept.pdf");
        File dropped = new File(dir, "Dropped.pdf");
        Files.write(kept.toPath(), "kept".getBytes("UTF-8"));
        Files.write(dropped.toPath(), "dropped".getBytes("UTF-8"));
        // Requests recorded so far; nothing may be added while offline.
        int before = server.store().requests.size();

        setOnline(false);
        DocumentSync.uploadFile(kept, IGNORE);
        DocumentSync.uploadFile(dropped, IGNORE);
        // Dropped.pdf exists only locally, so deleting it before any sync removes the queued
        // upload instead of sending a delete.
        DocumentSync.deleteDocument(PrivateDocumentDao.getDao().queryForEq("title", "Dropped.pdf").get(0), IGNORE);
        DocumentSync.deleteDocument(PrivateDocumentDao.getByBackendId(7001), IGNORE);
        // Offline, both uploads and both deletes stay on the device.
        assertEquals(before, server.store().requests.size());

        setOnline(true);
        final boolean[] complete = {false};
        DocumentSync.syncAll(new DocumentSync.SyncCallback() {
            @Override
            public void onComplete() {
                complete[0] = true;
            }

            @Override
            public void onError(Throwable t) {
                // Any sync error fails the test through an AssertionError thrown from the
                // callback.
                throw new AssertionError(t);
            }
        });
        assertTrue(SignedIn.waitUntil(() -> complete[0], 20000));
        List<String> sent = server.store().requestsSince(before);
        // Exactly one upload is sent, for Kept.pdf, plus the delete of 7001.
        assertEquals(sent.toString(), 1, sent.stream().filter(r -> r.equals("POST /api/material")).count());
        assertTrue(sent.toString(), sent.contains("DELETE /api/material/7001"));
        JSONArray materials = server.store().rows("material");
        // The newest material row on the server is the upload of Kept.pdf.
        JSONObject uploaded = materials.getJSONObject(materials.length() - 1);
        assertEquals("Kept.pdf", uploaded.getString("original_filename"));
        PrivateDocument local = PrivateDocumentDao.getByBackendId(uploaded.getInt("id"));
        // After the sync, the uploaded file counts as downloaded and no longer as created offline.
        assertTrue(local.isDownloaded() && !local.iscreatedWhileOffline());
        assertTrue(PrivateDocumentDao.getDao().queryForEq("title", "Dropped.pdf").isEmpty());
        // The offline queue is empty once all changes are sent.
        assertEquals(0, PrivateDocumentDao.getOfflineChanges().length);

        // Library documents still download after the queued upload.
        PublicDocumentVersionDao.getDao().queryForId(1002).asyncDownload(null);
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("GET /files/docs/1002.pdf"), 20000));
    }

    @Test
    public void openingADocumentPicksTheViewerForItsType() throws Exception {
        // A plain started activity as the context, so every started intent can be read back from
        // its shadow.
        android.app.Activity context = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String[][] files = {{"jpg", "image/*"}, {"mp4", "video/*"}, {"mp3", "audio/mp3"}, {"pdf", "application/pdf"}};
        PrivateDocument document = null;
        for (String[] file : files) {
            // Each round reuses id 8001 and writes a one-byte data file, so the opener finds a
            // file to share.
            document = new PrivateDocument(8001, "File");
            document.setExtension(file[0]);
            document.getDataFile().getParentFile().mkdirs();
            Files.write(document.getDataFile().toPath(), new byte[] {1});
            com.cynovia.commercial.sales.cvp.util.DocumentOpener.openDocument(document, context, null);
            android.content.Intent viewer = shadowOf(context).getNextStartedActivity();
            assertEquals(file[1], viewer.getType());
            // The shared URI in the viewer intent has to point at the document's data file.
            SignedIn.assertShares(viewer, viewer.getData(), document.getDataFile());
        }
        PrivateDocument link = new PrivateDocument(8100, "Site");
        link.setUrl("https://www.example.com/");
        link.setExtension(AbstractDocument.NORMAL_LINK);
        // A link document opens its URL itself rather than a local file.
        com.cynovia.commercial.sales.cvp.util.DocumentOpener.openDocument(link, context, null);
        assertEquals(android.net.Uri.parse("https://www.example.com/"), shadowOf(context).getNextStartedActivity().getData());

        // Without a viewer app for the PDF the user is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // document is the PDF from the last loop round.
        com.cynovia.commercial.sales.cvp.util.DocumentOpener.openDocument(document, context, null);
        assertEquals(context.getString(com.cynovia.sitibv.distributor.sales.cvp.R.string.application_not_available),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
