/*
 * Robolectric tests that sign in the seed user and exercise the folder screen against the test
 * backend. They cover My List, folder details and search, creating, editing and deleting client
 * folders, offline changes sent on reconnect, favourites, removing documents, pack and send by
 * email, and presentation mode. The static helpers are shared by all the tests. They read My List
 * through its adapter, find document cells through DocumentSectionsView, select documents in edit
 * mode, accept dialogs, and look up the server store's rows and request log. Time moves in two
 * ways. settle waits in real time for background work. advance runs the main looper's queued tasks
 * on the simulated clock.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.backend.BackendServer;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.mylist.FolderRowHolder;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The folder screen's jobs, from the launcher through the signed-in seed user. */
public class FolderJobTest extends BackendTest {

    /**
     * Signs in with the flag wizard_complete set to 1. The activity in front afterwards must be
     * the FolderActivity.
     */
    static FolderActivity signIn(BackendServer server, AppRunner app) {
        return (FolderActivity) SignedIn.signIn(server, app, "wizard_complete", 1);
    }

    static void settle(long ms) {
        // The condition is never true, so waitUntil always spends the full ms, letting background
        // work finish.
        SignedIn.waitUntil(() -> false, ms);
    }

    static void advance(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time, without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null network the device reads as offline. Otherwise it gets a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast tells the app's receivers that connectivity changed, and the 300 ms settle
        // lets them react.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(300);
    }

    /** My List rows as shown: folder names, and index headers as "#X". */
    static List<String> myList(FolderActivity folder) {
        // Rows that are Folder items give their name. Header rows are rendered so their label can
        // be read, as in "#E" before "Example Customer".
        ListView list = folder.findViewById(R.id.foldersListView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof Folder ? ((Folder) item).getName()
                    : "#" + ((TextView) adapter.getView(i, null, list).findViewById(R.id.label)).getText());
        }
        return rows;
    }

    static View folderRow(FolderActivity folder, String name) {
        ListView list = folder.findViewById(R.id.foldersListView);
        // indexOf returns -1 for a missing name, which the assert on the next line reports along
        // with the whole list.
        int i = myList(folder).indexOf(name);
        assertTrue(name + " not in " + myList(folder), i >= 0);
        // Builds a fresh row view with no view to reuse. This is not the row shown on screen, but
        // its tag holds that row's holder.
        return list.getAdapter().getView(i, null, list);
    }

    static void pickFolder(FolderActivity folder, String name) {
        ListView list = folder.findViewById(R.id.foldersListView);
        int i = myList(folder).indexOf(name);
        // Taps the row through the list's item-click path, with position i and id 0.
        list.performItemClick(folderRow(folder, name), i, 0);
        settle(500);
    }

    static String text(FolderActivity folder, int id) {
        return text(folder.getWindow().getDecorView(), id);
    }

    static JSONObject link(JSONArray links, int versionId) throws Exception {
        for (int i = 0; i < links.length(); i++) {
            // Returns the first link whose version_id matches, or null if none does.
            if (links.getJSONObject(i).getInt("version_id") == versionId) {
                return links.getJSONObject(i);
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The newest sliding panel's content (folder editor, pack and send). */
    static View window(FolderActivity folder) {
        ViewGroup container = folder.findViewById(R.id.windowContainer);
        // The last child of the container is the panel that was opened most recently.
        return container.getChildAt(container.getChildCount() - 1);
    }

    public static GridView gridWith(FolderActivity folder, String title) {
        DocumentSectionsView sections = folder.getPresenter().getPanelController().getFolderList();
        for (int i = 0; i < sections.getChildCount(); i++) {
            // Each section holds a group whose child at index 1 is its grid. The first grid that
            // holds the title wins.
            GridView grid = (GridView) ((ViewGroup) sections.getChildAt(i)).getChildAt(1);
            if (posOf(grid, title) >= 0) {
                return grid;
            }
        }
        return null;
    }

    static int posOf(GridView grid, String title) {
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            // Titles must match exactly, and the first matching position is returned.
            if (((DocumentGridAdapter) grid.getAdapter()).getDocument(p).getTitle().equals(title)) {
                return p;
            }
        }
        return -1;
    }

    static View cell(FolderActivity folder, String title) {
        GridView grid = gridWith(folder, title);
        assertNotNull(title + " not in the folder", grid);
        // Builds a fresh cell view for that position, so its icons show the adapter's current
        // state.
        return grid.getAdapter().getView(posOf(grid, title), null, grid);
    }

    static void tapDocument(FolderActivity folder, String title) {
        GridView grid = gridWith(folder, title);
        grid.performItemClick(cell(folder, title), posOf(grid, title), 0);
    }

    /** Taps the materials' edit button, then the documents, which selects them. */
    static void select(FolderActivity folder, String... titles) {
        // Edit mode has to be on first, so that the taps select documents instead of opening them.
        folder.findViewById(R.id.editMaterialButton).performClick();
        for (String title : titles) {
            tapDocument(folder, title);
        }
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepts the newest dialog, then waits 500 ms for the work it starts.
        settle(500);
    }

    static List<String> requests(BackendServer server, String... prefixes) {
        List<String> out = new ArrayList<>();
        // The log is copied before the loop so requests that arrive meanwhile cannot disturb it.
        // Order follows the log. A request that matches two prefixes is added twice.
        for (String r : new ArrayList<>(server.store().requests)) {
            for (String prefix : prefixes) {
                if (r.startsWith(prefix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    static JSONObject serverFolder(BackendServer server, String name) throws Exception {
        JSONArray rows = server.store().rows("clientfolder");
        for (int i = 0; i < rows.length(); i++) {
            // Rows marked _deleted are skipped, so a deleted folder reads as null.
            if (name.equals(rows.getJSONObject(i).optString("name")) && !rows.getJSONObject(i).has("_deleted")) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void opensOnThePersonalFolderNextToMyListAndTheLibrary() {
        FolderActivity folder = signIn(server, app);

        // The personal folder comes first, then each initial's header followed by its folders.
        assertEquals(List.of("MY PERSONAL FOLDER", "#E", "Example Customer"), myList(folder));
        assertEquals("MY PERSONAL FOLDER", text(folder, R.id.titleFolderNameTextView));
        assertEquals(View.VISIBLE, folder.findViewById(R.id.emptyFolderTextView).getVisibility());
        assertEquals("OPEN LIBRARY", text(folder, R.id.openLibraryButton));
        // After one simulated second, the main view must be scrolled to the start with the library
        // panel shown.
        advance(1000);
        assertEquals(0, folder.getMainScrollView().getScrollX());
        assertTrue(folder.getLibraryPanel().isShown());
    }

    @Test
    public void picksAndFindsAFolderAndShowsItsDocumentsAndDetails() {
        FolderActivity folder = signIn(server, app);

        pickFolder(folder, "Example Customer");
        assertEquals("Example Customer", text(folder, R.id.titleFolderNameTextView));
        assertEquals("Product brochure", text(cell(folder, "Product brochure"), R.id.title_itemgrid));
        assertNotNull(gridWith(folder, "Customer discovery sheet"));
        assertEquals("Existing customer", text(folder, R.id.detTypeLabel));
        assertEquals("Retail", text(folder, R.id.detSectorLabel));
        assertEquals("Large", text(folder, R.id.detSegmentLabel));
        assertEquals("ACC-1", text(folder, R.id.detAccNumberLabel));
        assertEquals("1 Main Street\nSpringfield - AB1 2CD\nGB\n", text(folder, R.id.detAddressLabel));

        folder.findViewById(R.id.folderSearchButton).performClick();
        TextView search = folder.findViewById(R.id.searchField);
        // "large" is not in the folder name, so the match must come from another field, such as
        // the segment shown as "Large".
        search.setText("large");
        settle(300);
        assertEquals(List.of("MY PERSONAL FOLDER", "#E", "Example Customer"), myList(folder));
        search.setText("nothing like it");
        settle(300);
        // The personal folder stays in the list even when nothing matches the search.
        assertEquals(List.of("MY PERSONAL FOLDER"), myList(folder));
    }

    @Test
    public void createsAClientFolderOnTheServerAndRefusesOneWithoutName() throws Exception {
        FolderActivity folder = signIn(server, app);

        folder.findViewById(R.id.newFolderButton).performClick();
        View editor = window(folder);
        assertEquals("CREATE NEW FOLDER", text(editor, R.id.createNewFolderLabel));
        List<String> hints = new ArrayList<>();
        // The fields are found by their view tags, and their hints are read in form order.
        for (String key : new String[]{"nf_folder_name", "nf_accountnumber", "nf_opportunity_id", "nf_street", "nf_city", "nf_country", "nf_postal", "nf_description"})
            hints.add(((TextView) editor.findViewWithTag(key)).getHint().toString());
        assertEquals(List.of("FOLDER NAME *", "ACCOUNT NUMBER", "OPPORTUNITY ID", "ADDRESS", "CITY", "COUNTRY", "POSTAL CODE", "DESCRIPTION"), hints);
        ((Spinner) editor.findViewWithTag("nf_foldertype")).setSelection(1);
        ((Spinner) editor.findViewWithTag("dropdown1")).setSelection(1);
        // Gives the spinner selections time to apply. The type and tags checked below come from
        // these two picks.
        settle(200);
        editor.findViewById(R.id.createFolderButton).performClick();
        // Without a name, a dialog shows the required-field string and nothing is posted.
        assertEquals(folder.getString(R.string.required_field), SignedIn.dialogText());
        assertEquals(List.of(), requests(server, "POST /api/clientFolder"));
        ((TextView) editor.findViewWithTag("nf_folder_name")).setText("Example Customer");
        editor.findViewById(R.id.createFolderButton).performClick();
        // A name already in use is refused locally, again without any request.
        assertEquals(folder.getString(R.string.folder_same_name), SignedIn.dialogText());
        assertEquals(List.of(), requests(server, "POST /api/clientFolder"));

        ((TextView) editor.findViewWithTag("nf_folder_name")).setText("Acme");
        ((TextView) editor.findViewWithTag("nf_accountnumber")).setText("ACC-77");
        editor.findViewById(R.id.createFolderButton).performClick();
        settle(1000);
        JSONObject created = serverFolder(server, "Acme");
        // On failure, the message lists every clientfolder row on the server.
        assertNotNull(server.store().rows("clientfolder").toString(), created);
        assertEquals(1, created.getInt("type"));
        assertEquals("[11]", created.getJSONArray("tags").toString());
        assertEquals("ACC-77", created.getJSONObject("client").getString("accountNumber"));
        // The new folder is filed under a new "#A" header and becomes the current folder.
        assertEquals(List.of("MY PERSONAL FOLDER", "#A", "Acme", "#E", "Example Customer"), myList(folder));
        assertEquals("Acme", text(folder, R.id.titleFolderNameTextView));
    }

    @Test
    public void editsTheCurrentFolderOnTheServer() throws Exception {
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");

        // The details button, followed by two simulated seconds, switches the screen so that the
        // same edit button opens the folder editor.
        folder.findViewById(R.id.detailButton).performClick();
        advance(2000);
        folder.findViewById(R.id.editMaterialButton).performClick();
        View editor = window(folder);
        assertEquals("UPDATE FOLDER", text(editor, R.id.createNewFolderLabel));
        TextView name = editor.findViewWithTag("nf_folder_name");
        assertEquals("Example Customer", name.getText().toString());
        name.setText("Example Client");
        editor.findViewById(R.id.createFolderButton).performClick();
        settle(1000);

        // Exactly one PUT is sent, and it targets folder 502.
        assertEquals(List.of("PUT /api/clientFolder/502"), requests(server, "PUT /api/clientFolder"));
        assertEquals("Example Client", server.store().row("clientfolder", 502).getString("name"));
        // Fields that were not edited, such as the account number, keep their values.
        assertEquals("ACC-1", server.store().row("clientfolder", 502).getJSONObject("client").getString("accountNumber"));
        JSONArray tags = server.store().row("clientfolder", 502).getJSONArray("tags");
        // Tag order on the server is not fixed, so the ids are sorted before they are compared.
        assertEquals(List.of(11, 21, 33, 43), IntStream.range(0, tags.length()).map(tags::optInt).sorted().boxed().collect(Collectors.toList()));
        assertEquals(List.of("MY PERSONAL FOLDER", "#E", "Example Client"), myList(folder));
        assertEquals("Example Client", text(folder, R.id.titleFolderNameTextView));
    }

    @Test
    public void deletesAFolderOnTheServer() throws Exception {
        FolderActivity folder = signIn(server, app);

        // Edit mode on My List shows each row's trash control, which is reached through the holder
        // kept in the row's tag.
        folder.findViewById(R.id.editFolderButton).performClick();
        ((FolderRowHolder) folderRow(folder, "Example Customer").getTag()).trashView.performClick();
        confirm();

        assertEquals(List.of("DELETE /api/clientFolder/502"), requests(server, "DELETE /api/clientFolder"));
        assertEquals(null, serverFolder(server, "Example Customer"));
        assertEquals(List.of("MY PERSONAL FOLDER"), myList(folder));
    }

    static void editCurrentFolderName(FolderActivity folder, String name) {
        // When materials are showing, the edit button selects documents instead, so the screen
        // switches to details first.
        if (folder.isMaterialsVisible()) {
            folder.findViewById(R.id.detailButton).performClick();
            advance(2000);
        }
        folder.findViewById(R.id.editMaterialButton).performClick();
        View editor = window(folder);
        ((TextView) editor.findViewWithTag("nf_folder_name")).setText(name);
        editor.findViewById(R.id.createFolderButton).performClick();
        advance(1000);
    }

    @Test
    public void offlineFolderChangesAreQueuedAndSentOnReconnect() throws Exception {
        // Seeds folder 503 for the signed-in user before sign-in, so it is downloaded and can then
        // be deleted offline.
        synchronized (server.store()) {
            server.store().rows("clientfolder").put(new JSONObject("{'id': 503, '_owner': 'user@example.com', 'name': 'Old lead', 'type': 2,"
                    + " 'tags': [], 'client': {}, 'versions': [], 'privatedocuments': []}"));
        }
        FolderActivity folder = signIn(server, app);
        setOnline(false);

        folder.findViewById(R.id.newFolderButton).performClick();
        View editor = window(folder);
        ((TextView) editor.findViewWithTag("nf_folder_name")).setText("Offline prospect");
        ((Spinner) editor.findViewWithTag("nf_foldertype")).setSelection(2);
        settle(200);
        // This create happens while offline, so it may only be queued.
        editor.findViewById(R.id.createFolderButton).performClick();
        advance(1000);
        pickFolder(folder, "Example Customer");
        editCurrentFolderName(folder, "Example Client");
        // Two renames while offline. Only the last name must reach the server.
        editCurrentFolderName(folder, "Example Account");
        pickFolder(folder, "Old lead");
        folder.findViewById(R.id.editFolderButton).performClick();
        ((FolderRowHolder) folderRow(folder, "Old lead").getTag()).trashView.performClick();
        confirm();
        // Deleting the current folder falls back to the personal folder.
        assertEquals("MY PERSONAL FOLDER", text(folder, R.id.titleFolderNameTextView));
        assertEquals(List.of("MY PERSONAL FOLDER", "#E", "Example Account", "#O", "Offline prospect"), myList(folder));
        // Nothing at all may be sent while the device is offline.
        assertEquals(List.of(), requests(server, "POST /api/clientFolder", "PUT /api/clientFolder", "DELETE /api/clientFolder"));

        setOnline(true);
        // POST is the last request expected, so the wait ends when it appears, up to 10000 ms.
        SignedIn.waitUntil(() -> requests(server, "POST /api/clientFolder").size() == 1, 10000);
        // Queued work is sent as one PUT carrying the latest name, then the delete, then the
        // create.
        assertEquals(List.of("PUT /api/clientFolder/502", "DELETE /api/clientFolder/503", "POST /api/clientFolder"),
                requests(server, "POST /api/clientFolder", "PUT /api/clientFolder", "DELETE /api/clientFolder"));
        assertEquals("Example Account", server.store().row("clientfolder", 502).getString("name"));
        assertEquals(null, serverFolder(server, "Old lead"));
        // Spinner position 2 led to type 2 on the server.
        assertEquals(2, serverFolder(server, "Offline prospect").getInt("type"));
    }

    @Test
    public void favouritesSelectedDocumentsOnTheServerAndRestoresThemAtLogin() throws Exception {
        // Favourites are seeded as user flags before sign-in, so the login must restore them.
        SignedIn.setFlags(server, "favorites_documents", new JSONArray("[2001]"));
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");
        assertEquals(View.VISIBLE, cell(folder, "Customer discovery sheet").findViewById(R.id.imageFavourite).getVisibility());
        assertEquals(View.INVISIBLE, cell(folder, "Product brochure").findViewById(R.id.imageFavourite).getVisibility());

        // The PUT count is taken first, because sign-in may already have sent such requests.
        int puts = requests(server, "PUT /api/user/me").size();
        select(folder, "Product brochure", "Customer discovery sheet");
        folder.findViewById(R.id.favouriteButton).performClick();
        settle(1000);

        assertEquals(puts + 1, requests(server, "PUT /api/user/me").size());
        // The server list now holds both ids: the seeded 2001 plus the newly added 1001.
        assertEquals("[1001,2001]", server.store().user(SignedIn.EMAIL).getJSONArray("favorites_documents").toString());
        assertEquals(View.VISIBLE, cell(folder, "Product brochure").findViewById(R.id.imageFavourite).getVisibility());
    }

    @Test
    public void removesSelectedDocumentsFromTheFolderAndTheServer() throws Exception {
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");

        select(folder, "Product brochure");
        folder.findViewById(R.id.deleteMaterialButton).performClick();
        confirm();
        // The document leaves the folder locally at once, and the other document stays.
        assertEquals(null, gridWith(folder, "Product brochure"));
        assertNotNull(gridWith(folder, "Customer discovery sheet"));

        folder.findViewById(R.id.syncButton).performClick();
        // The removal reaches the server only through a sync. The test waits up to 10000 ms for
        // the folder's PUT.
        SignedIn.waitUntil(() -> !requests(server, "PUT /api/clientFolder/502").isEmpty(), 10000);
        JSONArray links = server.store().row("clientfolder", 502).getJSONArray("versions");
        assertEquals(null, link(links, 1001));
        assertNotNull(link(links, 2001));
    }

    @Test
    public void packsAndSendsTheDocumentsWithTheDatasetAsPdfAndLinksInTheBody() throws Exception {
        synchronized (server.store()) {
            // Seeds private material 7, an external link, attaches it to folder 502 and gives the
            // brochure version a file size of 1536 bytes.
            server.store().rows("material").put(new JSONObject("{'id': 7, '_owner': 'user@example.com', 'operation': 1, 'date_created': 1700000000,"
                    + " 'title': 'Product site', 'external_link': 'https://www.example.com/product'}"));
            server.store().row("clientfolder", 502).getJSONArray("privatedocuments").put(new JSONObject("{'privatedocument_id': 7, 'operation': 1, 'timestamp': 1700000000}"));
            server.store().row("document", 101).getJSONArray("versions").getJSONObject(0).put("filesize", 1536);
        }
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");

        select(folder, "Product brochure", "Customer discovery sheet", "Product site");
        folder.findViewById(R.id.movePackButton).performClick();
        // The counter includes the link material, so three items are selected.
        assertEquals("3", text(folder, R.id.textViewCountPackAndSend));
        assertEquals(View.VISIBLE, cell(folder, "Product brochure").findViewById(R.id.imageViewPackAndSend).getVisibility());
        // Cancel leaves the move mode but keeps the pack selection that pack and send uses.
        folder.findViewById(R.id.cancelButton).performClick();

        folder.findViewById(R.id.packSendButton).performClick();
        advance(1000);
        View dialog = window(folder);
        assertTrue(text(dialog, R.id.document_head), text(dialog, R.id.document_head).startsWith("3 DOCUMENTS"));
        // 1536 bytes divided by 1024 gives the 1.5 KB shown.
        assertNotNull(SignedIn.find(dialog, "1.5 KB", 0));
        dialog.findViewById(R.id.sendMoveButton).performClick();
        // Waits up to 10000 ms for the app to start the share chooser.
        SignedIn.waitUntil(() -> shadowOf(folder).peekNextStartedActivity() != null, 10000);

        // Only the discovery sheet, which carries a dataset, has its PDF built on the server, for
        // folder 502 and version 2001.
        assertEquals(List.of("GET /api/getPdfFromDataset/502/2001"), requests(server, "GET /api/getPdfFromDataset"));
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        List<String> attached = new ArrayList<>();
        for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Each attached URI must share the file of the same name in the temporary directory.
            SignedIn.assertShares(mail, uri, new java.io.File(StorageFiles.getTempDir(), uri.getLastPathSegment()));
            attached.add(uri.getLastPathSegment());
        }
        // The attachment order is not fixed, so the names are sorted first.
        attached.sort(null);
        assertEquals(List.of("Customer discovery sheet.pdf", "Product brochure.pdf"), attached);
        // The link material is not attached. Instead it appears in the body as a "title: url"
        // line.
        assertEquals("Product site: https://www.example.com/product\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        advance(1000);
        // After sending, the pack and send selection is cleared.
        assertEquals(0, folder.getPresenter().getPackageAndSendSelection().size());
    }

    @Test
    public void offlinePackAndSendMarksTheFolderFailed() {
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");
        select(folder, "Product brochure");
        folder.findViewById(R.id.movePackButton).performClick();
        folder.findViewById(R.id.cancelButton).performClick();
        // The device goes offline only after the selection is made, so that the send is what
        // fails.
        setOnline(false);

        folder.findViewById(R.id.packSendButton).performClick();
        advance(1000);
        window(folder).findViewById(R.id.sendMoveButton).performClick();
        settle(500);

        // Offline, the send shows the error string and requests no PDF.
        assertEquals(folder.getString(R.string.package_send_error), SignedIn.dialogText());
        assertEquals(List.of(), requests(server, "GET /api/getPdfFromDataset"));
        // The failure is marked on the folder's row in My List through its icon.
        assertEquals(View.VISIBLE, ((FolderRowHolder) folderRow(folder, "Example Customer").getTag()).psIconView.getVisibility());
    }

    @Test
    public void presentationModeWidensTheFolderAndTimesTheSession() {
        FolderActivity folder = signIn(server, app);
        pickFolder(folder, "Example Customer");
        // The expected width is three panel widths, which is the screen width.
        int screen = folder.getPanelWidth() * 3;

        folder.findViewById(R.id.presentationButton).performClick();
        advance(1000);
        assertEquals(ViewStateController.ViewState.PRESENTATION_MODE, folder.getPanelState());
        // A tolerance under 3 pixels allows for rounding in the layout.
        assertTrue(Math.abs(folder.findViewById(R.id.centerPanel).getLayoutParams().width - screen) < 3);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.bottomButtonsLayoutPresMode).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.bottomButtonsLayout).getVisibility());

        folder.findViewById(R.id.exitPresentationButton).performClick();
        advance(1000);
        assertEquals(ViewStateController.ViewState.LIBRARY_OPEN, folder.getPanelState());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.bottomButtonsLayout).getVisibility());
        // Leaving presentation mode logs the session time under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("Presentation Mode Time")));
        assertFalse(folder.getPresenter().isPresentationMode());
    }
}
