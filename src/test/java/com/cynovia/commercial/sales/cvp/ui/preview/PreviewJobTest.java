/*
 * Robolectric tests that sign in against the test backend, open a document's preview panel on the
 * folder screen and press its buttons, then check both the panel's texts and what the fake server
 * recorded. openFromLibrary, or the test itself, puts the signed-in FolderActivity in the folder
 * field, and every helper that reads views goes through that screen. preview can only run after a
 * row was clicked, because it waits for the filter panel to be open. Rows are found by their
 * visible title, not by position, because lists fill only after a sync.
 */
package com.cynovia.commercial.sales.cvp.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The document preview panel of the folder screen. */
public class PreviewJobTest extends BackendTest {

    /**
     * Holds the signed-in screen, set by openFromLibrary or by a test directly; preview and the
     * assertions read from it, so it must be set before they run.
     */
    private FolderActivity folder;

    /**
     * Signs in, opens the library panel, waits up to 20 seconds for a row with exactly this title
     * and clicks its preview area, then returns the panel once its name field matches.
     */
    private DocumentPreview openFromLibrary(String title) {
        folder = (FolderActivity) SignedIn.signIn(server, app);
        folder.findViewById(R.id.openLibraryButton).performClick();
        // Lets the library panel finish opening before its expandable list is looked up.
        app.settle();
        ViewGroup list = folder.getLibraryPanel().findViewById(R.id.right_expandablelist);
        // The wait keeps no result, so the row is looked up once more for the click.
        assertTrue(SignedIn.waitUntil(() -> libraryRow(list, title) != null, 20000));
        libraryRow(list, title).findViewById(R.id.relativeDocPrev).performClick();
        return preview(title);
    }

    /**
     * Only checks the children the list has laid out right now; rows without a title view are
     * skipped, and null means no match yet.
     */
    private static View libraryRow(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.title_child_right_panel);
            if (name != null && name.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Waits up to 10 seconds for the filter panel, which is the document preview, to exist and be
     * open, then fails unless its name field equals the title.
     */
    private DocumentPreview preview(String title) {
        assertTrue(SignedIn.waitUntil(() -> folder.getFilterPanel() != null && folder.getFilterPanel().isOpen(), 10000));
        DocumentPreview preview = folder.getFilterPanel();
        assertEquals(title, text(preview, R.id.textViewNamePreview2));
        return preview;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, or NullPointerException if the
     * content view lacks it.
     */
    private static String text(DocumentPreview preview, int id) {
        return ((TextView) preview.getContentView().findViewById(id)).getText().toString();
    }

    private static View view(DocumentPreview preview, int id) {
        return preview.getContentView().findViewById(id);
    }

    @Test
    public void previewShowsDetailsAndRecommendationsAndAddsToTheFolder() throws Exception {
        DocumentPreview preview = openFromLibrary("Product brochure");
        // The type line joins the extension and the file size, so a 700-byte PDF reads "pdf, 700
        // B".
        assertEquals("pdf, 700 B", text(preview, R.id.textViewTypeSize));
        // A document already on the device offers open, while one not yet in the folder gets
        // add-to-folder on the button whose id says delete.
        assertEquals(folder.getString(R.string.open_pdf_upper), text(preview, R.id.openPopButton));
        assertEquals(folder.getString(R.string.add_to_folder_upper), text(preview, R.id.deletePopButton));
        // Recommendations load after the details; waiting for their progress bar to hide keeps the
        // text check below from racing that load.
        assertTrue(SignedIn.waitUntil(() -> !view(preview, R.id.progressBarRecommended).isShown(), 20000));
        List<String> texts = com.cynovia.commercial.sales.cvp.AppRunner.visibleTexts(folder);
        // Only texts after the RECOMMENDED MATERIALS heading count, so the same title elsewhere on
        // screen cannot pass; on failure the message lists every visible text.
        assertTrue(texts.toString(), texts.subList(texts.indexOf("RECOMMENDED MATERIALS"), texts.size()).contains("Customer discovery sheet"));

        // Success is checked on the server: version 1001 must show among the versions of folder
        // 501 before the same button reads delete.
        view(preview, R.id.deletePopButton).performClick();
        assertTrue(SignedIn.waitUntil(() -> SignedIn.folderVersions(server, 501).contains(1001), 20000));
        SignedIn.idle();
        assertEquals(folder.getString(R.string.delete_upper), text(preview, R.id.deletePopButton));

        view(preview, R.id.buttonClosePreview).performClick();
        SignedIn.idle();
        assertFalse(preview.isOpen());
    }

    @Test
    public void downloadThenOpenInTheViewer() throws Exception {
        // Tags of two of the four categories: listed in the library, but not downloaded by the first sync, which takes
        // the library documents with a tag of every category.
        JSONObject version = new JSONObject().put("id", 131).put("type", "fileDocument").put("base_file_id", 131).put("number", 1)
                .put("title", "Price list").put("tags", new JSONArray("[11, 12, 21, 22]")).put("date_created", 1700400000).put("date_published", 1700400000)
                .put("extension", "pdf").put("url", "{files}docs/131.pdf").put("filesize", 700).put("images", 1).put("file_category_id", 1)
                .put("thumb_small", "{files}thumbs/131_small.png").put("thumb_medium", "{files}thumbs/131_medium.png")
                .put("thumb_large", "{files}thumbs/131_large.png");
        // Seeded before sign-in, so the library lists it without the first sync downloading it.
        server.store().rows("document").put(new JSONObject().put("id", 131).put("type", "fileDocument").put("versions", new JSONArray().put(version)));
        DocumentPreview preview = openFromLibrary("Price list");
        // A document not yet stored offers a download instead of open.
        assertEquals(folder.getString(R.string.download_pdf_upper), text(preview, R.id.openPopButton));

        view(preview, R.id.openPopButton).performClick();
        // Checked straight after the click, before any wait, since the bar shows only while the
        // download runs.
        assertTrue(view(preview, R.id.downloadProgressBar).isShown());
        // Both the open label and the button's visibility must hold together once the file is
        // stored.
        assertTrue(SignedIn.waitUntil(() -> text(preview, R.id.openPopButton).equals(folder.getString(R.string.open_pdf_upper))
                && view(preview, R.id.openPopButton).isShown(), 20000));
        // The test expects each {files} address of the seeded version under /files, so the PDF and
        // all three thumbnail sizes must be fetched.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.containsAll(List.of("GET /files/docs/131.pdf",
                "GET /files/thumbs/131_small.png", "GET /files/thumbs/131_medium.png", "GET /files/thumbs/131_large.png")), 20000));

        view(preview, R.id.openPopButton).performClick();
        // Opening hands the stored file to an outside viewer as a PDF ACTION_VIEW intent; reading
        // through its URI must give at least one byte.
        Intent viewer = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(SignedIn.sharedBytes(viewer, viewer.getData()).length > 0);
    }

    @Test
    public void updateAnOutdatedVersionInTheFolder() throws Exception {
        folder = (FolderActivity) SignedIn.signIn(server, app);
        // Folder "Example Customer" holds version 1 of the brochure; the server also has version 2.
        ListView folders = folder.findViewById(R.id.foldersListView);
        // The folder list fills after the sync, so this waits until the named folder has a row
        // before clicking it.
        assertTrue(SignedIn.waitUntil(() -> position(folders, "Example Customer") >= 0, 20000));
        folders.performItemClick(null, position(folders, "Example Customer"), 0);
        folder.findViewById(R.id.listViewButton).performClick();
        ListView documents = folder.findViewById(R.id.materialList);
        assertTrue(SignedIn.waitUntil(() -> position(documents, "Product brochure") >= 0, 20000));
        // The update counter must read 1 before the update.
        assertEquals("1", ((TextView) folder.findViewById(R.id.dropdown_number_updates)).getText().toString());
        documents.performItemClick(null, position(documents, "Product brochure"), 0);
        DocumentPreview preview = preview("Product brochure");
        assertTrue(view(preview, R.id.updatePopButton).isShown() && view(preview, R.id.updatePopButton).isEnabled());

        // The update asks for confirmation, and the positive button of the latest dialog accepts
        // it.
        view(preview, R.id.updatePopButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Within 30 seconds folder 502 must hold version 1002 and no longer 1001, so the new
        // version replaces the old one rather than sitting beside it.
        assertTrue(SignedIn.waitUntil(() -> SignedIn.folderVersions(server, 502).contains(1002) && !SignedIn.folderVersions(server, 502).contains(1001), 30000));
        assertTrue(server.store().requests.contains("GET /files/docs/1002.pdf"));
        // After the update the button hides and the counter drops to 0.
        assertTrue(SignedIn.waitUntil(() -> !view(preview, R.id.updatePopButton).isShown()
                && "0".equals(((TextView) folder.findViewById(R.id.dropdown_number_updates)).getText().toString()), 20000));
    }

    /** The position of the list row whose folder or document has this name, or -1. */
    private static int position(ListView list, String name) {
        // The adapter is read again on each pass and may be null until the list is filled. Folders
        // match on getName; in a DocumentListAdapter a row matches on the title of getDocument(i),
        // which may be null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Folder && name.equals(((Folder) item).getName())) return i;
            if (list.getAdapter() instanceof com.cynovia.commercial.sales.cvp.ui.folderactivity.DocumentListAdapter) {
                com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument document =
                        ((com.cynovia.commercial.sales.cvp.ui.folderactivity.DocumentListAdapter) list.getAdapter()).getDocument(i);
                if (document != null && name.equals(document.getTitle())) return i;
            }
        }
        return -1;
    }
}
