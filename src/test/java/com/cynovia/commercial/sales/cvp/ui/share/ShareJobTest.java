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
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** F19/L04: content shared from another app reaches the share dialog, then the folder screen. */
public class ShareJobTest extends BackendTest {

    /** Shares into the app from the launcher and confirms the share dialog; returns the folder screen. */
    private FolderActivity share(Intent send, String label, String name) {
        SignedIn.signIn(server, app);
        Activity screen = app.launch(send);
        assertTrue(SignedIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(label, ((TextView) dialog.findViewById(R.id.textViewPDFNameLabel)).getText().toString());
        assertEquals(name, ((TextView) dialog.findViewById(R.id.textViewPDFName)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        screen = SignedIn.awaitScreen(app, ReceiveSharedPdfActivity.class);
        return (FolderActivity) screen;
    }

    @Test
    public void sharedPdfIsUploadedToMyMaterials() throws Exception {
        File pdf = new File(Files.createTempDirectory("share").toFile(), "Quote.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 quote".getBytes("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        FolderActivity folder = share(send, "Sharing pdf: ", "Quote.pdf");

        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("POST /api/material"), 20000));
        JSONArray materials = server.store().rows("material");
        JSONObject uploaded = materials.getJSONObject(materials.length() - 1);
        assertEquals("Quote.pdf", uploaded.getString("original_filename"));
        assertEquals("%PDF-1.4 quote", new String(server.store().files.get("materials/" + uploaded.getInt("id") + "/Quote.pdf"), "UTF-8"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Quote"), 20000));
    }

    @Test
    public void sharedLinkOpensTheLinkWindowAndIsAdded() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.example.com/news");
        FolderActivity folder = share(send, "Sharing link: ", "https://www.example.com/news");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        EditText url = folder.findViewById(R.id.editTextLinkUrl);
        assertEquals("https://www.example.com/news", url.getText().toString());
        assertEquals(0f, ((View) url.getParent()).getX(), 0f);
        ((EditText) folder.findViewById(R.id.editTextLinkTitle)).setText("News");
        folder.findViewById(R.id.buttonAddVideoAdd).performClick();
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.contains("POST /api/material"), 20000));
        JSONArray materials = server.store().rows("material");
        assertEquals("https://www.example.com/news", materials.getJSONObject(materials.length() - 1).getString("external_link"));
    }
}
