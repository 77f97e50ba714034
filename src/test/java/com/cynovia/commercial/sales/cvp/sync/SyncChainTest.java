/*
 * Checks the chain of sync requests the app sends after sign-in and on a later launch, against the
 * seeded test backend, and compares the local database with the server's data. CHAIN holds the
 * expected steps in order. The first test walks the request log forward from the user fetch and
 * finds each step after the one before it, so other requests may sit in between but the order must
 * hold. The helpers seeded and data read the server's store to give the expected row count for
 * each entity. Tests that change rows do so inside a synchronized block on the store. A delta sync
 * is set up by moving the server clock and stamping rows with _created, _updated or _deleted.
 */
package com.cynovia.commercial.sales.cvp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.FileCategory;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderTag;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.selectuser.SelectPlatformActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The full sync chain after login, and a later delta sync. */
public class SyncChainTest extends BackendTest {

    /**
     * Each entry is matched as a prefix of "GET /api/" + entry. Entries that begin with a slash
     * are file paths and are matched after "GET " alone.
     */
    private static final String[] CHAIN = {"category/?method=sync", "challenge/?method=sync", "document/?method=sync",
            "material/?method=sync", "clientfolder/?method=sync", "tag/?method=sync", "user/me", "filecategoryI18n",
            "/files/docs/", "clientFolderStructure", "wizard", "wizardCat", "getVCUnits", "hsse", "salestage"};

    /**
     * A copy of the log, so requests that arrive while it is being scanned don't change the list.
     */
    private List<String> requests() {
        return new ArrayList<>(server.store().requests);
    }

    /**
     * Row count of an entity's table, read through the app's own DAO.
     */
    private static long count(Class<?> entity) throws Exception {
        return DatabaseManager.getDao2(entity).countOf();
    }

    /** Distinct ids of the seeded rows of a sync resource. */
    private long seeded(String resource) throws Exception {
        // optInt gives 0 for a row without an id, so all such rows count as one id, 0. Counting
        // distinct ids means rows shaped like 1, 1, 2 give 2.
        JSONArray rows = server.store().rows(resource);
        return java.util.stream.IntStream.range(0, rows.length()).map(i -> rows.optJSONObject(i).optInt("id")).distinct().count();
    }

    private long data(String key) throws Exception {
        // An array counts its elements and an object counts its keys; any other type fails the
        // cast.
        Object v = server.store().data().get(key);
        return v instanceof JSONArray ? ((JSONArray) v).length() : ((JSONObject) v).length();
    }

    @Test
    public void everyStepRunsInItsOrderAndTheDatabaseHoldsTheSeededRows() throws Exception {
        assertEquals(SelectPlatformActivity.class,
                SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1, "d_academy", 1).getClass());

        List<String> requests = requests();
        // The walk starts at the first user fetch. If that request is absent, indexOf returns -1
        // and the search starts at the log's head.
        int at = requests.indexOf("GET /api/user/me");
        for (String step : CHAIN) {
            int next = at + 1;
            // Moves forward until a request matches the step. For example, with "GET /api/user/me"
            // at index 4 and "GET /api/category/?method=sync&timestamp=0" at index 5, the category
            // step is found at 5 and the next step is looked for after it.
            while (next < requests.size() && !(requests.get(next).startsWith("GET /api/" + step)
                    || step.startsWith("/") && requests.get(next).startsWith("GET " + step))) next++;
            // On failure the message names the missing step, the last matched request and the
            // whole log.
            assertTrue(step + " after " + requests.get(at) + " in " + requests, next < requests.size());
            at = next;
        }

        assertEquals(seeded("category"), count(Category.class));
        assertEquals(seeded("tag"), count(Tag.class));
        assertEquals(seeded("challenge"), count(Challenge.class));
        assertEquals(seeded("document"), count(PublicDocument.class));
        assertEquals(seeded("clientfolder"), count(Folder.class));
        assertEquals(data("filecategoryI18n"), count(FileCategory.class));
        assertEquals(data("clientFolderStructure"), count(ClientFolderField.class));
        assertEquals(data("wizard"), count(StepWizard.class));
        assertEquals(data("wizardCat"), count(StepWizardCAT.class));
        // Currencies are counted as the keys of currencyAndSymbol, not as an array.
        assertEquals(server.store().data().getJSONObject("getVCUnits").getJSONObject("currencyAndSymbol").length(), count(VCCurrency.class));
        // Exactly one Hsse row is expected, whatever the server data holds.
        assertEquals(1, count(Hsse.class));
        assertEquals(data("salestage"), count(SaleStage.class));
        assertEquals(seeded("block"), count(Block.class));
    }

    /** The first sync recomputes the live versions, so the library documents of the chosen tags are downloaded in it. */
    @Test
    public void theFirstSyncDownloadsTheLibraryDocumentsOfTheWizardTags() throws Exception {
        // Adds two fileDocument entries, 601 and 602, each with one version of the same id, tagged
        // 11, 21, 33 and 43. The edit happens inside a synchronized block on the store, as the
        // other store changes do.
        synchronized (server.store()) {
            for (int id : new int[] {601, 602}) {
                server.store().rows("document").put(new JSONObject().put("id", id).put("type", "fileDocument").put("versions", new JSONArray()
                        .put(new JSONObject().put("id", id).put("type", "fileDocument").put("base_file_id", id).put("number", 1)
                                .put("title", "Guide " + id).put("tags", new JSONArray("[11, 21, 33, 43]")).put("date_created", 1700000000)
                                .put("date_published", 1700000000).put("extension", "pdf").put("url", "{files}docs/" + id + ".pdf")
                                .put("filesize", 700).put("file_category_id", 1))));
            }
        }

        // Without wizard_complete, sign-in goes through the wizard and still ends on the landing
        // screen.
        assertEquals(FolderActivity.class, SignedIn.signIn(server, app, "legal_complete", 1).getClass());

        // The wizard leaves the user with tags 11 and 21 on the server. Both new documents carry
        // those tags, and each is marked downloaded with a non-empty file on disk.
        assertEquals("[11,21]", server.store().user(SignedIn.EMAIL).getJSONArray("tags").toString());
        for (int id : new int[] {601, 602}) {
            PublicDocumentVersion version = PublicDocumentVersionDao.getById(id);
            assertTrue(id + " downloaded", version.isDownloaded());
            assertTrue(id + " on disk", version.getDataFile().length() > 0);
        }
    }

    /** The client details of a folder are optional: a folder without them is stored with the others. */
    @Test
    public void aFolderWithoutClientDetailsIsStored() throws Exception {
        synchronized (server.store()) {
            // Folder 502 loses its client details before sign-in.
            server.store().row("clientfolder", 502).remove("client");
        }
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        assertEquals(seeded("clientfolder"), count(Folder.class));
        // The folder without a client is stored with opportunity id "0".
        assertEquals("0", FolderDao.getFolderById(502).getOpportunityId());
    }

    @Test
    public void aLaterSyncAppliesCreatedUpdatedAndDeletedRows() throws Exception {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        // The tag resource's timestamp from the first sync; the delta below must ask from exactly
        // this value.
        long firstSync = ResourceRepo.getById(SyncResourceType.Tag_Resource).getTimestamp();
        // One hour (3600 s) after the first sync. The clock moves there, so every stamp set below
        // is later than the timestamp the delta asks from.
        long later = firstSync + 3600;
        synchronized (server.store()) {
            server.store().setClock(later);
            // Tag 13 is created, tag 12 is moved to category 2, tag 22 and folder 502 are deleted,
            // document 101 gains a version, and document 201 is deleted.
            server.store().rows("tag").put(new JSONObject().put("id", 13).put("category_id", 1).put("_created", later).put("_updated", later));
            server.store().row("tag", 12).put("category_id", 2).put("_updated", later);
            server.store().row("tag", 22).put("_deleted", later);
            server.store().row("clientfolder", 502).put("_deleted", later);
            JSONObject brochure = server.store().row("document", 101);
            // The new version is copied from the JSON text of the second existing version (index
            // 1), so changing the copy leaves the original as it is. The copy then gets id 1003,
            // number 3 and a new title.
            brochure.getJSONArray("versions").put(new JSONObject(brochure.getJSONArray("versions").getJSONObject(1).toString())
                    .put("id", 1003).put("number", 3).put("title", "Product brochure 2024"));
            brochure.put("_updated", later);
            server.store().row("document", 201).put("_deleted", later);
        }

        // The chain's settings request (after the session check's) meets an error page that is not
        // JSON; the chain still goes on.
        server.failNextAfter("tagI18n", "user/me", 502, "<html><title>Bad gateway</title></html>");
        // The later launch runs the delta chain.
        app.launch(null);
        assertEquals(FolderActivity.class, SignedIn.awaitScreen(app, SplashActivity.class).getClass());

        assertTrue(requests().contains("GET /api/tag/?method=sync&timestamp=" + firstSync));
        assertEquals(1, TagRepo.getById(13).getCategory().getId());
        assertEquals(2, TagRepo.getById(12).getCategory().getId());
        // Only the deleted tag goes; tag 21, from the same seed, stays.
        assertNull(TagRepo.getById(22));
        assertNotNull(TagRepo.getById(21));
        assertNull(FolderDao.getFolderById(502));
        // Deleting folder 502 also removes its folder-tag links, while folder 501 stays.
        assertEquals(0, DatabaseManager.getDao2(FolderTag.class).queryBuilder().where().eq("folder_id", 502).countOf());
        assertNotNull(FolderDao.getFolderById(501));
        // After the delta the tag resource's timestamp moves to the server's new clock.
        assertEquals(later, ResourceRepo.getById(SyncResourceType.Tag_Resource).getTimestamp());
        assertEquals("Product brochure 2024", PublicDocumentVersionDao.getDao().queryForId(1003).getTitle());
        // The document's older version 1001 stays next to the new one, and deleting document 201
        // removes its version 2001 too.
        assertNotNull(PublicDocumentVersionDao.getDao().queryForId(1001));
        assertNull(PublicDocumentDao.getById(201));
        assertNull(PublicDocumentVersionDao.getDao().queryForId(2001));
    }
}
