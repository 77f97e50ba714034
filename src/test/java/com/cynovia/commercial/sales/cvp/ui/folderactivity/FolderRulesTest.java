/*
 * Robolectric tests that seed the fake backend's store, sign in, and then check the folder rules
 * the folder screen relies on. These rules cover how dirty folders are sent by FolderSync.syncAll,
 * which version badges show, and how folders are sorted and grouped. They also cover how
 * favouriting a private document reaches the server and local store, and what remains queued after
 * a failed pack-and-send attachment. Server rows are seeded before signIn so that sign-in loads
 * them, and local folders are changed only afterwards. Screen actions go through the static
 * helpers imported from FolderJobTest.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.advance;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.cell;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.myList;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.pickFolder;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.requests;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.select;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.serverFolder;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.signIn;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.text;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.settle;
import static com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.CenterScreenInfo;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FolderSync;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Rules the folder screen's jobs rest on: upload order, badges, ordering, favourites, failed attachments. */
public class FolderRulesTest extends BackendTest {

    /**
     * Appends each JSON string as a new row of the named resource, holding the store's lock so the
     * appends form one step for any other code that locks the same store; the strings use single
     * quotes, which org.json's lenient parser accepts.
     */
    private void serverRows(String resource, String... rows) throws Exception {
        synchronized (server.store()) {
            for (String row : rows) {
                server.store().rows(resource).put(new JSONObject(row));
            }
        }
    }

    /**
     * Appends a link object to the array named by key on clientfolder row 502, the folder the
     * tests then open by picking Example Customer.
     */
    private void linkToExampleCustomer(String key, String link) throws Exception {
        synchronized (server.store()) {
            server.store().row("clientfolder", 502).getJSONArray(key).put(new JSONObject(link));
        }
    }

    @Test
    public void dirtyFoldersAreUploadedOneAtATimeEachByItsState() throws Exception {
        // A second server folder, 503, is needed so one folder can be marked for deletion
        // alongside the update and the insert.
        serverRows("clientfolder", "{'id': 503, '_owner': 'user@example.com', 'name': 'Old lead', 'type': 2, 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}");
        signIn(server, app);
        // A local-only Event folder in the Insert state; initFolderDocuments runs before
        // createFolderWithSync so the folder has its document lists when it is stored.
        Folder draft = new Folder();
        draft.setName("Draft");
        draft.setType(FolderType.Event);
        draft.setDirtyState(SyncOperation.Insert);
        draft.initFolderDocuments();
        FolderDao.createFolderWithSync(draft);
        CenterScreenInfo screen = new CenterScreenInfo();
        screen.setCurrentFolder(draft);
        // Version 1002 added here must travel in the POST body, as checked below, and adding it
        // must leave the folder in Insert rather than Update.
        screen.addDocument(PublicDocumentVersionDao.getByIds(new Integer[] {1002})[0], null);
        assertEquals(SyncOperation.Insert, FolderDao.getFolderById(draft.getId()).getDirtyState());
        // Folder 502 is marked Update and 503 Delete, so the queue holds one folder of each state.
        Folder renamed = FolderDao.getFolderById(502);
        renamed.setName("Renamed customer");
        renamed.setDirtyState(SyncOperation.Update);
        FolderDao.updateFolder(renamed);
        Folder gone = FolderDao.getFolderById(503);
        gone.setDirtyState(SyncOperation.Delete);
        FolderDao.updateFolder(gone);

        // Counts calls to the finish callback; the later assertEquals(1) proves one call for the
        // whole queue of three folders, not one per folder.
        AtomicInteger done = new AtomicInteger();
        FolderSync.syncAll(done::incrementAndGet);
        SignedIn.waitUntil(() -> done.get() > 0, 10000);
        // The draft's local id is expected to disappear once the server answers the POST, because
        // the folder is then stored under the server's id.
        SignedIn.waitUntil(() -> FolderDao.getFolderById(draft.getId()) == null, 5000);

        // Expected order is update, then delete, then insert, with exactly one request per folder:
        // PUT 502, DELETE 503, POST for the draft.
        assertEquals(List.of("PUT /api/clientFolder/502", "DELETE /api/clientFolder/503", "POST /api/clientFolder"),
                requests(server, "POST /api/clientFolder", "PUT /api/clientFolder", "DELETE /api/clientFolder"));
        assertEquals(1, done.get());
        JSONObject posted = serverFolder(server, "Draft");
        assertEquals(1002, posted.getJSONArray("versions").getJSONObject(0).getInt("version_id"));
        assertEquals("Renamed customer", server.store().row("clientfolder", 502).getString("name"));
        assertNull(FolderDao.getFolderById(503));
        assertNull(FolderDao.getFolderById(502).getDirtyState());
        assertNull(FolderDao.getFolderById(draft.getId()));
        // The re-stored draft, looked up by the id the server gave it, has no dirty state left.
        assertEquals(null, FolderDao.getFolderById(posted.getInt("id")).getDirtyState());
    }

    @Test
    public void aFailedUploadLeavesTheFolderDirtyAndTheQueueGoesOn() throws Exception {
        serverRows("clientfolder", "{'id': 503, '_owner': 'user@example.com', 'name': 'Old lead', 'type': 2, 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}");
        signIn(server, app);
        for (int id : new int[] {502, 503}) {
            Folder folder = FolderDao.getFolderById(id);
            folder.setDirtyState(id == 502 ? SyncOperation.Update : SyncOperation.Delete);
            FolderDao.updateFolder(folder);
        }
        // Only the next request matching clientFolder/502 answers 500, so the PUT fails and the
        // DELETE of 503 does not.
        server.failNext("clientFolder/502", 500, "Try later");

        AtomicInteger done = new AtomicInteger();
        FolderSync.syncAll(done::incrementAndGet);
        SignedIn.waitUntil(() -> done.get() > 0, 10000);

        // The callback still fires once, and the DELETE is still sent after the failed PUT, so one
        // failure does not stop the queue.
        assertEquals(1, done.get());
        assertEquals(List.of("PUT /api/clientFolder/502", "DELETE /api/clientFolder/503"),
                requests(server, "PUT /api/clientFolder", "DELETE /api/clientFolder"));
        // Folder 502 keeps its Update state, leaving it for the next sync, while 503 is removed
        // locally as its DELETE succeeded.
        assertEquals(SyncOperation.Update, FolderDao.getFolderById(502).getDirtyState());
        assertNull(FolderDao.getFolderById(503));
    }

    @Test
    public void documentBadgesShowUpdatableOldAndNewVersions() throws Exception {
        // Unix seconds one hour back: milliseconds divided by 1000, minus 3600.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        synchronized (server.store()) {
            // Version 2002 shares base_file_id 2001 and has number 2, making it a newer version of
            // the discovery sheet document on the server.
            server.store().row("document", 201).getJSONArray("versions").put(new JSONObject("{'id': 2002, 'type': 'discoverySheet', 'base_file_id': 2001, 'number': 2,"
                    + " 'title': 'Customer discovery sheet 2', 'tags': [11, 12, 21, 22], 'date_created': " + hourAgo + ", 'date_published': " + hourAgo + "}"));
        }
        // Linking 2002 to Example Customer with operation 1 puts both discovery sheet versions in
        // the folder view.
        linkToExampleCustomer("versions", "{'version_id': 2002, 'operation': 1, 'timestamp': " + hourAgo + "}");
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");

        // The expected results are updatable for the brochure, old for the first discovery sheet,
        // and new for version 2002.
        assertEquals("updatable", badge(cell(folder, "Product brochure")));
        assertEquals("old", badge(cell(folder, "Customer discovery sheet")));
        assertEquals("new", badge(cell(folder, "Customer discovery sheet 2")));
    }

    /**
     * Concatenates the names of the visible badge icons in a fixed order, so no badge gives "" and
     * two badges give e.g. "updatableold"; an exact match therefore also proves the other icons
     * are hidden.
     */
    private static String badge(View cell) {
        String shown = "";
        if (cell.findViewById(R.id.ivUpdateable).getVisibility() == View.VISIBLE) shown += "updatable";
        if (cell.findViewById(R.id.ivOld).getVisibility() == View.VISIBLE) shown += "old";
        if (cell.findViewById(R.id.ivNew).getVisibility() == View.VISIBLE) shown += "new";
        return shown;
    }

    @Test
    public void myListSortsFoldersByNameUnderLettersAndGroupsThemByTypeWithThePersonalFolderFirst() throws Exception {
        // Names differ in case and use types 2, 3 and 1, so both the alphabetical list and the
        // type grouping get several entries.
        serverRows("clientfolder",
                "{'id': 503, '_owner': 'user@example.com', 'name': 'beta', 'type': 2, 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}",
                "{'id': 504, '_owner': 'user@example.com', 'name': 'Alpha', 'type': 3, 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}",
                "{'id': 505, '_owner': 'user@example.com', 'name': 'alpha two', 'type': 1, 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}");
        FolderActivity folder = signIn(server, app);

        // The personal folder comes first, then "#" letter headers, with names ordered regardless
        // of case: Alpha and alpha two under #A, beta under #B.
        assertEquals(List.of("MY PERSONAL FOLDER", "#A", "Alpha", "alpha two", "#B", "beta", "#E", "Example Customer"), myList(folder));

        // Switches to the type view, whose expandable adapter holds FolderType groups with Folder
        // children.
        folder.findViewById(R.id.folderTypeButton).performClick();
        ExpandableListAdapter types = ((ExpandableListView) folder.findViewById(R.id.foldersTypeListView)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        // Renders each group as "Label: name name …" so the whole grouping compares as one list.
        for (int g = 0; g < types.getGroupCount(); g++) {
            StringBuilder group = new StringBuilder(((FolderType) types.getGroup(g)).getLabel()).append(":");
            for (int c = 0; c < types.getChildrenCount(g); c++) {
                group.append(" ").append(((Folder) types.getChild(g, c)).getName());
            }
            groups.add(group.toString());
        }
        // Going by the seeded rows, type 3 is listed under Event, type 1 under Existing customer
        // (beside Example Customer), and type 2 under Prospective customer.
        assertEquals(List.of("Personal folder: MY PERSONAL FOLDER", "Event: Alpha", "Existing customer: alpha two Example Customer",
                "Prospective customer: beta"), groups);
    }

    @Test
    public void favouritingAPrivateDocumentMarksThatDocumentAndNoOther() throws Exception {
        // Two materials with the same date; only id 2 is linked to the folder below, so id 1
        // checks that no other document gets marked.
        serverRows("material",
                "{'id': 2, '_owner': 'user@example.com', 'operation': 1, 'date_created': 1700000000, 'title': 'Price sheet', 'original_filename': 'price.pdf', 'filesize': 10, 'url': '{files}materials/2/price.pdf'}",
                "{'id': 1, '_owner': 'user@example.com', 'operation': 1, 'date_created': 1700000000, 'title': 'Visit notes', 'original_filename': 'notes.pdf', 'filesize': 10, 'url': '{files}materials/1/notes.pdf'}");
        linkToExampleCustomer("privatedocuments", "{'privatedocument_id': 2, 'operation': 1, 'timestamp': 1700000000}");
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");

        select(folder, "Price sheet");
        folder.findViewById(R.id.favouriteButton).performClick();
        // Gives the favourite change up to a second to reach the server and local database.
        settle(1000);

        // The server's favourites array must hold exactly id 2, and locally only document 2 is
        // flagged.
        assertEquals("[2]", server.store().user(SignedIn.EMAIL).getJSONArray("favorites_privatedocuments").toString());
        assertTrue(PrivateDocumentDao.getByBackendId(2).isFavorite());
        assertFalse(PrivateDocumentDao.getByBackendId(1).isFavorite());
    }

    @Test
    public void aFailedAttachmentStaysQueuedForTheNextPackAndSend() {
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");
        // Both documents are put on the pack-and-send list; the button then closes without
        // sending.
        select(folder, "Product brochure", "Customer discovery sheet");
        folder.findViewById(R.id.movePackButton).performClick();
        folder.findViewById(R.id.cancelButton).performClick();
        // The next PDF request fails, so one of the two attachments cannot be produced.
        server.failNext("getPdfFromDataset", 500, "No PDF");

        folder.findViewById(R.id.packSendButton).performClick();
        // Lets the send popup appear before its button is clicked.
        advance(1000);
        window(folder).findViewById(R.id.sendMoveButton).performClick();
        SignedIn.waitUntil(() -> shadowOf(folder).peekNextStartedActivity() != null, 10000);
        // The started activity carries the mail intent inside Intent.EXTRA_INTENT, as a chooser
        // does.
        Intent mail = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("Product brochure.pdf", attached.get(0).getLastPathSegment());
        SignedIn.assertShares(mail, attached.get(0), new java.io.File(StorageFiles.getTempDir(), "Product brochure.pdf"));
        // Only the brochure is attached, and a dialog reports the failed attachment.
        assertEquals(1, attached.size());
        assertEquals(folder.getString(R.string.adding_attachements_failed), SignedIn.dialogText());
        advance(1000);

        // Switching folders away and back reloads the view, so the count and icons come from
        // stored state.
        pickFolder(folder, "MY PERSONAL FOLDER");
        pickFolder(folder, "Example Customer");
        // One item remains queued, the discovery sheet whose attachment failed; the sent brochure
        // is no longer marked.
        assertEquals("1", text(folder, R.id.textViewCountPackAndSend));
        assertEquals(View.VISIBLE, cell(folder, "Customer discovery sheet").findViewById(R.id.imageViewPackAndSend).getVisibility());
        assertEquals(View.INVISIBLE, cell(folder, "Product brochure").findViewById(R.id.imageViewPackAndSend).getVisibility());
    }
}
