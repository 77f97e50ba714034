/*
 * Robolectric tests that send ACTION_SEND intents into the app the way another app would. share
 * signs in only if no screen is running and resets ShadowDialog so only this launch's dialog
 * counts. It then waits for the share dialog, checks its label and name, confirms it, and returns
 * the folder screen reached next. sendFile writes each file's own name as its content, so uploaded
 * can match the server's stored bytes to that name.
 */
package com.cynovia.commercial.sales.cvp.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Content shared from another app reaches the share dialog, then the folder screen. */
public class ShareJobTest extends BackendTest {

    /** Shares into the app from the launcher and confirms the share dialog; returns the folder screen. */
    private FolderActivity share(Intent send, String label, String name) {
        // Signs in only the first time; later shares in the same test reuse the running session.
        if (app.current() == null) SignedIn.signIn(server, app);
        // Clearing earlier dialogs keeps the wait below from matching a previous share's dialog.
        ShadowDialog.reset();
        Activity screen = app.launch(send);
        // The dialog must be showing and contain the OK button before its texts are read.
        assertTrue(SignedIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(label, ((TextView) dialog.findViewById(R.id.textViewPDFNameLabel)).getText().toString());
        assertEquals(name, ((TextView) dialog.findViewById(R.id.textViewPDFName)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        screen = SignedIn.awaitScreen(app, ReceiveSharedPdfActivity.class);
        // The cast fails unless confirming the share ended on the folder screen.
        return (FolderActivity) screen;
    }

    /** A file of another app, shared as a file:// stream of the given type. */
    private static Intent sendFile(String name, String type) throws Exception {
        // Each file gets a fresh temporary folder, and its content is its own name in UTF-8, so
        // Quote.pdf holds the nine bytes of "Quote.pdf".
        File file = new File(Files.createTempDirectory("share").toFile(), name);
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void sharedFilesAreUploadedToMyMaterials() throws Exception {
        // Each row holds the file name, its MIME type and the word the dialog label must show for
        // it.
        String[][] shares = {{"Quote.pdf", "application/pdf", "pdf"}, {"Photo.jpg", "image/jpeg", "image"},
                {"Clip.mp4", "video/mp4", "video"}, {"Memo.mp3", "audio/mpeg", "audio"}};
        for (String[] shared : shares) {
            FolderActivity folder = share(sendFile(shared[0], shared[1]), "Sharing " + shared[2] + ": ", shared[0]);
            assertTrue(SignedIn.waitUntil(() -> uploaded(shared[0]), 20000));
            // 300 ms of looper time lets the material list refresh before its texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The shown title is the name up to its first dot, so Photo.jpg is listed as Photo.
            String title = shared[0].substring(0, shared[0].indexOf('.'));
            assertTrue(title, SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains(title), 20000));
        }
    }

    /** A share of rich text carries no file: the upload error shows and the app goes on to the folder screen. */
    @Test
    public void aShareWithoutAFileShowsTheUploadError() throws Exception {
        SignedIn.signIn(server, app);
        Activity screen = app.launch(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "<b>Note</b>"));
        // Without a file the app still ends on the folder screen, with upload_failed as the latest
        // toast.
        assertTrue(SignedIn.awaitScreen(app, SplashActivity.class) instanceof FolderActivity);
        assertEquals(screen.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the server holds an uploaded material file of this name with the shared bytes. */
    private boolean uploaded(String name) {
        // Reads the files map under its own lock and looks for a key ending in /name whose bytes
        // decode back to that name.
        synchronized (server.store().files) {
            return server.store().files.entrySet().stream().anyMatch(file -> file.getKey().endsWith("/" + name)
                    && new String(file.getValue(), java.nio.charset.StandardCharsets.UTF_8).equals(name));
        }
    }

    @Test
    public void sharedLinkOpensTheLinkWindowAndIsAdded() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.example.com/news");
        FolderActivity folder = share(send, "Sharing link: ", "https://www.example.com/news");

        // 800 ms lets the link window slide in; a parent x of 0 confirms it stands fully in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        EditText url = folder.findViewById(R.id.editTextLinkUrl);
        assertEquals("https://www.example.com/news", url.getText().toString());
        assertEquals(0f, ((View) url.getParent()).getX(), 0f);
        ((EditText) folder.findViewById(R.id.editTextLinkTitle)).setText("News");
        folder.findViewById(R.id.buttonAddVideoAdd).performClick();
        // Adding must post a material, and the last material row must hold the shared link as
        // external_link.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("POST /api/material"), 20000));
        JSONArray materials = server.store().rows("material");
        assertEquals("https://www.example.com/news", materials.getJSONObject(materials.length() - 1).getString("external_link"));
    }
}
