/*
 * Tests the My materials mode of the library panel and the add-link window against the fake
 * backend. It switches the emulated network off and on to show offline work being kept and sent
 * later. Materials are placed on the server before sign-in, and the panel is opened through
 * LibraryJobTest's helpers. The checks then compare the server's request log and stored rows with
 * what the panel draws. Each offline step goes offline first, then acts, then comes back online
 * and waits for the queued request.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderJobTest;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** My Materials (delete, online and queued offline) and adding a web link. */
public class MaterialsJobTest extends BackendTest {

    /** A material of the seed user on the server, linked to the personal folder (501). */
    private void addMaterial(int id, String fileName) throws Exception {
        // The title is the file name up to its last dot, so Notes.pdf gives Notes. A name with no
        // dot makes substring throw.
        server.store().rows("material").put(new JSONObject().put("id", id).put("_owner", SignedIn.EMAIL).put("operation", 1)
                .put("title", fileName.substring(0, fileName.lastIndexOf('.'))).put("original_filename", fileName)
                .put("url", "{files}materials/" + id + "/" + fileName).put("filesize", 100).put("date_created", 1700000000));
        // Linking the material into folder 501's private documents puts it in the personal folder
        // grid as well as in My materials.
        server.store().row("clientfolder", 501).getJSONArray("privatedocuments")
                .put(new JSONObject().put("privatedocument_id", id).put("operation", 1).put("timestamp", 1700000000));
    }

    private FolderActivity openMyMaterials() {
        // Signs in with no extra flags, then switches the panel to My materials through the red
        // drop-down.
        FolderActivity folder = (FolderActivity) SignedIn.signIn(server, app);
        folder.findViewById(R.id.openLibraryButton).performClick();
        app.settle();
        LibraryJobTest.pick(folder.getLibraryPanel(), R.id.drop_down_list_red, R.id.title_dropdown_mymaterials);
        return folder;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is changed first, and then the broadcast lets the app's connectivity
        // receivers react. Idling runs them before the caller's next step.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SignedIn.idle();
    }

    /** In edit mode: the remove icon of the material row with this title, then OK. */
    private static void delete(LibraryPanel library, String title) {
        ExpandableListView list = library.findViewById(R.id.right_expandablelist);
        // Waits because the row may not be laid out yet after entering edit mode; editRow returns
        // null until it is.
        assertTrue(SignedIn.waitUntil(() -> editRow(list, title) != null, 20000));
        editRow(list, title).removeIcon.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Looks only at laid-out rows, through the DocumentRowHolder that rows carry in edit mode.
     */
    private static DocumentRowHolder editRow(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof DocumentRowHolder && ((DocumentRowHolder) tag).titleView.getText().toString().equals(title)) {
                return (DocumentRowHolder) tag;
            }
        }
        return null;
    }

    @Test
    public void deleteMaterialsOnlineAndQueuedWhileOffline() throws Exception {
        addMaterial(7001, "Notes.pdf");
        addMaterial(7002, "Plan.pdf");
        FolderActivity folder = openMyMaterials();
        LibraryPanel library = folder.getLibraryPanel();
        // Both materials appear under their titles without the extension.
        LibraryJobTest.assertShows(library, "My materials", "Notes", "Plan");
        assertNotNull(FolderJobTest.gridWith(folder, "Notes"));

        // The edit button toggles: the first press shows the remove icons, and the press after the
        // delete leaves edit mode.
        folder.findViewById(R.id.buttonEditMyMaterial).performClick();
        delete(library, "Notes");
        // Online, the delete reaches the server as a DELETE for that id.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("DELETE /api/material/7001"), 20000));
        folder.findViewById(R.id.buttonEditMyMaterial).performClick();
        LibraryJobTest.assertShows(library, "My materials", "Plan");
        // After SYNC the personal folder, reloaded by its loader, no longer holds it either.
        folder.findViewById(R.id.syncButton).performClick();
        // The sync has finished once its button is enabled again and the latest dialog is no
        // longer showing.
        assertTrue(SignedIn.waitUntil(() -> folder.findViewById(R.id.syncButton).isEnabled() && !ShadowDialog.getLatestDialog().isShowing()
                && FolderJobTest.gridWith(folder, "Notes") == null, 30000));
        assertNotNull(FolderJobTest.gridWith(folder, "Plan"));

        // Offline, the row still leaves the list at once, but no DELETE is sent.
        setOnline(false);
        folder.findViewById(R.id.buttonEditMyMaterial).performClick();
        delete(library, "Plan");
        folder.findViewById(R.id.buttonEditMyMaterial).performClick();
        LibraryJobTest.assertShows(library);
        assertFalse(server.store().requests.contains("DELETE /api/material/7002"));

        setOnline(true);
        // Coming back online sends the queued delete, and the server marks its row as deleted
        // rather than dropping it.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("DELETE /api/material/7002"), 20000));
        assertTrue(server.store().row("material", 7002).has("_deleted"));
    }

    /** Opens the add-link window on its web-link tab and returns its root view. */
    private static View addLinkWindow(FolderActivity folder) {
        folder.findViewById(R.id.buttonAddLink).performClick();
        SignedIn.idle();
        // Its root view is used for every later lookup in the window, and then the web-link tab is
        // chosen.
        View window = folder.findViewById(R.id.buttonTabAddLink).getRootView();
        window.findViewById(R.id.buttonTabAddLink).performClick();
        // Idling the main looper for 500 ms lets work posted after the tab click run, so the
        // indicator width the caller reads is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return window;
    }

    @Test
    public void addAWebLinkRefusingAnEmptyTitleAndABadUrl() throws Exception {
        FolderActivity folder = openMyMaterials();
        // The tab indicator spans the full width until a tab is picked, then the picked tab's.
        assertTrue(folder.findViewById(R.id.redLine).getWidth() > 0);
        View window = addLinkWindow(folder);
        assertEquals(window.findViewById(R.id.buttonTabAddLink).getWidth(), window.findViewById(R.id.redLineAddMaterial).getWidth());
        EditText url = window.findViewById(R.id.editTextLinkUrl);
        EditText title = window.findViewById(R.id.editTextLinkTitle);
        View add = window.findViewById(R.id.buttonAddVideoAdd);

        // A valid URL with no title is refused with an error on the title field.
        url.setText("https://www.example.com/offers");
        add.performClick();
        assertNotNull(title.getError());
        // A title with text that is not a URL is refused on the URL field, and neither refused
        // attempt posts a material.
        url.setText("not a link");
        title.setText("Offers");
        add.performClick();
        assertNotNull(url.getError());
        SignedIn.idle();
        assertFalse(server.store().requests.contains("POST /api/material"));

        // With the URL fixed, the add goes through as a POST, and the new material is the last row
        // the server stored.
        url.setText("https://www.example.com/offers");
        add.performClick();
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("POST /api/material"), 20000));
        JSONArray materials = server.store().rows("material");
        JSONObject link = materials.getJSONObject(materials.length() - 1);
        assertEquals("https://www.example.com/offers", link.getString("external_link"));
        assertEquals("Offers", link.getString("title"));
        LibraryJobTest.assertShows(folder.getLibraryPanel(), "My materials", "Offers");

        // Offline the link is kept on the device, under its title.
        setOnline(false);
        window = addLinkWindow(folder);
        ((EditText) window.findViewById(R.id.editTextLinkUrl)).setText("https://www.example.com/news");
        ((EditText) window.findViewById(R.id.editTextLinkTitle)).setText("News");
        window.findViewById(R.id.buttonAddVideoAdd).performClick();
        LibraryPanel library = folder.getLibraryPanel();
        // The check requires only that all three texts appear, in any order.
        assertTrue(SignedIn.waitUntil(() -> LibraryJobTest.rows(library).containsAll(java.util.List.of("My materials", "News", "Offers")), 20000));
    }

    @Test
    public void aLinkAndAFolderChangeMadeOfflineReachTheServerOnReconnect() throws Exception {
        FolderActivity folder = openMyMaterials();
        LibraryPanel library = folder.getLibraryPanel();
        // Going offline before both changes means they are queued: the new link and the tap on
        // Product brochure.
        setOnline(false);
        View window = addLinkWindow(folder);
        ((EditText) window.findViewById(R.id.editTextLinkUrl)).setText("https://www.example.com/fleet");
        ((EditText) window.findViewById(R.id.editTextLinkTitle)).setText("Fleet news");
        window.findViewById(R.id.buttonAddVideoAdd).performClick();
        LibraryJobTest.assertShows(library, "My materials", "Fleet news");
        LibraryJobTest.pick(library, R.id.drop_down_list_red, R.id.title_dropdown_library);
        LibraryJobTest.assertStartsWith(library, "Brochures", "Product brochure");
        // This tap adds the brochure to folder 501 while the device is offline.
        LibraryJobTest.row(library, "Product brochure").itemContainer.performClick();
        SignedIn.idle();

        setOnline(true);
        // On reconnect the folder change arrives as a PUT for 501, and the link arrives as a new
        // material row with its URL and title.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("PUT /api/clientFolder/501"), 20000));
        JSONArray materials = server.store().rows("material");
        JSONObject link = materials.getJSONObject(materials.length() - 1);
        assertEquals("https://www.example.com/fleet", link.getString("external_link"));
        assertEquals("Fleet news", link.getString("title"));
    }

    @Test
    public void addAYouTubeLinkAfterCheckingIt() throws Exception {
        FolderActivity folder = openMyMaterials();
        folder.findViewById(R.id.buttonAddLink).performClick();
        SignedIn.idle();
        // No tab is picked, so the YouTube fields are reached directly from the window's root.
        View window = folder.findViewById(R.id.buttonCheckVideo).getRootView();
        EditText link = window.findViewById(R.id.editTextYoutubeLink);
        EditText title = window.findViewById(R.id.editTextYoutubeTitle);

        link.setText("not a link");
        window.findViewById(R.id.buttonCheckVideo).performClick();
        // A text that is not a link is refused at the check, with the resource_not_found message
        // on the link field.
        assertEquals(folder.getString(R.string.resource_not_found), String.valueOf(link.getError()));

        // The title and thumbnail lookups at YouTube fail here (no route out): the user types the title.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            link.setText("https://www.youtube.com/watch?v=abc123");
            window.findViewById(R.id.buttonCheckVideo).performClick();
            // When the lookup fails, the title field is filled with the failed_to_get_data text,
            // which the user then replaces.
            assertTrue(SignedIn.waitUntil(() -> folder.getString(R.string.failed_to_get_data).equals(title.getText().toString()), 20000));
            title.setText("Product video");
            // A link edited after the check is not added until it is checked again.
            link.setText("https://www.example.com/other");
            window.findViewById(R.id.buttonAddVideoAdd).performClick();
            SignedIn.idle();
            assertFalse(server.store().requests.contains("POST /api/material"));
            // Restoring the link and checking it again allows the add to go through.
            link.setText("https://www.youtube.com/watch?v=abc123");
            window.findViewById(R.id.buttonCheckVideo).performClick();
            assertTrue(SignedIn.waitUntil(() -> folder.getString(R.string.failed_to_get_data).equals(title.getText().toString()), 20000));
            title.setText("Product video");
            window.findViewById(R.id.buttonAddVideoAdd).performClick();
            // The material stores the YouTube link as external_link and is listed under the typed
            // title.
            assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("POST /api/material"), 20000));
            JSONArray materials = server.store().rows("material");
            assertEquals("https://www.youtube.com/watch?v=abc123", materials.getJSONObject(materials.length() - 1).getString("external_link"));
            LibraryJobTest.assertShows(folder.getLibraryPanel(), "My materials", "Product video");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
