/*
 * Robolectric tests of library syncing on the folder screen. In one path, the user presses the
 * sync button. In the other, a push message names a topic: Private, Client or User. Helpers add
 * documents and materials stamped with the store's clock. The tests first move that clock forward
 * by ten, so the new rows are newer than anything loaded at sign-in. openLibrary signs in and
 * opens the library panel, and every test starts from it. Each check waits with a timeout, since
 * syncing runs off the main thread.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.receivers;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The manual full sync and the push-triggered syncs on the folder screen. */
public class SyncJobTest extends BackendTest {

    /**
     * Builds a one-version file document whose version id and base_file_id equal the document id,
     * tagged with every tag id the store holds.
     */
    private void addDocumentNow(int id, String title) throws Exception {
        JSONArray tags = new JSONArray();
        for (int i = 0; i < server.store().rows("tag").length(); i++) tags.put(server.store().rows("tag").getJSONObject(i).getInt("id"));
        // The store's clock, not the device clock, stamps _created, _updated and the dates, so the
        // row is dated at store time.
        long now = server.store().now();
        server.store().rows("document").put(new JSONObject().put("id", id).put("type", "fileDocument").put("_created", now).put("_updated", now)
                .put("versions", new JSONArray().put(new JSONObject().put("id", id).put("type", "fileDocument").put("base_file_id", id)
                        .put("number", 1).put("title", title).put("tags", tags).put("date_created", now).put("date_published", now)
                        .put("extension", "pdf").put("url", "{files}docs/" + id + ".pdf").put("filesize", 700).put("file_category_id", 1))));
    }

    /**
     * Adds a link-type material owned by the signed-in user, dated at the store's current time.
     */
    private void addMaterialNow(int id, String title) throws Exception {
        long now = server.store().now();
        server.store().rows("material").put(new JSONObject().put("id", id).put("_owner", SignedIn.EMAIL).put("operation", 1).put("title", title)
                .put("external_link", "https://www.example.com/" + id).put("date_created", now).put("_created", now).put("_updated", now));
    }

    private FolderActivity openLibrary() {
        FolderActivity folder = (FolderActivity) SignedIn.signIn(server, app);
        folder.findViewById(R.id.openLibraryButton).performClick();
        // Lets the library panel finish opening before a test clicks on it.
        app.settle();
        return folder;
    }

    @Test
    public void manualSyncBringsNewServerDocuments() throws Exception {
        FolderActivity folder = openLibrary();
        // Moving the store clock forward by ten makes the rows added next newer than anything the
        // app saw at sign-in.
        server.store().setClock(server.store().now() + 10);
        addDocumentNow(151, "Spring offer");
        addMaterialNow(7101, "Team site");

        folder.findViewById(R.id.syncButton).performClick();
        // The sync dialog shows at once; success means the new title is visible, the button is
        // enabled again and the dialog is gone.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Spring offer")
                && folder.findViewById(R.id.syncButton).isEnabled() && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        // The new material appears only after panel 1 of the drop-down is expanded.
        folder.getLibraryPanel().getRedDropDown().expandPanel(1);
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Team site"), 20000));
    }

    /** A failed settings request still ends the manual sync: the dialog closes and the button comes back. */
    @Test
    public void aFailedSettingsRequestStillEndsTheManualSync() throws Exception {
        FolderActivity folder = openLibrary();
        // Only the next user/me request fails; the test needs the button back and the dialog gone
        // despite the error.
        server.failNext("user/me", 500, "Server error");
        folder.findViewById(R.id.syncButton).performClick();
        assertTrue(SignedIn.waitUntil(() -> folder.findViewById(R.id.syncButton).isEnabled()
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
    }

    @Test
    public void pushMessagesSyncMaterialsFoldersAndUserSettings() throws Exception {
        FolderActivity folder = openLibrary();
        server.store().setClock(server.store().now() + 10);
        addMaterialNow(7102, "Team site");
        push("Private");
        // The material sync request must carry a timestamp other than 0, so a Private push fetches
        // changes since the last sync rather than everything.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/material/?method=sync")
                && !r.endsWith("timestamp=0")), 20000));
        folder.getLibraryPanel().getRedDropDown().expandPanel(1);
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Team site"), 20000));

        JSONObject customer = server.store().row("clientfolder", 502);
        // Bumping _updated to the store's current time marks the rename as a change for the Client
        // sync to pick up.
        customer.put("name", "Renamed Customer").put("_updated", server.store().now());
        push("Client");
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Renamed Customer"), 20000));

        // Favourites become just document 2001; after the User push, panel 2 is expected to show
        // Customer discovery sheet and not Engine demo.
        server.store().user(SignedIn.EMAIL).put("favorites_documents", new JSONArray().put(2001));
        push("User");
        folder.getLibraryPanel().getRedDropDown().expandPanel(2);
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Customer discovery sheet")
                && !AppRunner.visibleTexts(folder).contains("Engine demo"), 20000));
    }

    /** What the push SDK broadcasts to the app's receiver when a message arrives. */
    private static void push(String message) {
        // Setting both the category and the package to the app's own package name makes the
        // broadcast reach only this app's receivers; SignedIn.idle then lets the receiver's work
        // run.
        Bundle extras = new Bundle();
        extras.putString("message", message);
        Intent received = new Intent("com.urbanairship.push.RECEIVED")
                .addCategory(RuntimeEnvironment.getApplication().getPackageName())
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE", extras);
        RuntimeEnvironment.getApplication().sendBroadcast(received);
        SignedIn.idle();
    }
}
