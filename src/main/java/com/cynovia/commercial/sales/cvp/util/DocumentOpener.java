/*
 * Opens a document according to its type. Files go to an external viewer app through a
 * FileProvider content URI, interactive document types start the app's own screens, and links go
 * to any app that handles ACTION_VIEW. The type checks run in a fixed order and the first match
 * wins; a document that matches none is ignored.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.demotool.DemoToolActivity;
import com.cynovia.commercial.sales.cvp.ui.discoverysheet.DiscoverySheetActivity;
import com.cynovia.commercial.sales.cvp.ui.valuecalculator.ValueCalculatorActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;

/**
 * DocumentOpener starts documents
 *
 */
public final class DocumentOpener {

    /**
     * folder is only passed on to the discovery sheet and value calculator screens; the other
     * branches ignore it.
     */
    public static void openDocument(AbstractDocument document, Context context, Folder folder) {
        if (document.isPDF()) {
            openWithExternalApp(document, context, "application/pdf", R.string.application_not_available);
        }
        else if (document.isMovie()) {
            openWithExternalApp(document, context, "video/*", R.string.application_not_found_video);
        }
        else if (document.isImage()) {
            openWithExternalApp(document, context, "image/*", R.string.no_application_found_image);
        }
        else if (document.isMP3()) {
            openWithExternalApp(document, context, "audio/mp3", R.string.no_application_found_image);
        }
        else if (document.isDiscoverySheet()) {
            DiscoverySheetActivity.start(context, document.asPublicDocumentVersion(), folder);
        }
        else if (document.isValueCalculator()) {
            ValueCalculatorActivity.start(context, document.asPublicDocumentVersion(), folder);
        }
        else if (document.isDemoTool()) {
            DemoToolActivity.start(context, document.asPublicDocumentVersion());
        }
        else if (document.isYoutubeLink()) {
            // YouTube links and normal links are handled the same way: the URL goes straight into
            // a VIEW intent.
            String linkUrl = document.getURL();
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(linkUrl));
            context.startActivity(intent);
        }
        else if (document.isNormalLink()) {
            String normalLinkUrl = document.getURL();
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(normalLinkUrl));
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing, and shows no message, when the document has no external file or the file is
     * missing on disk.
     */
    private static void openWithExternalApp(AbstractDocument document, Context context, String mimetype, int notAvailableTextResId) {
        File file = document.getExternalFile();
        if (file != null && file.exists()) {
            // The receiving app opens the file through a content URI with read access granted.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for that authority.
            intent.setDataAndType(FileProvider.getUriForFile(context, StorageFiles.FILE_PROVIDER_AUTHORITY, file), mimetype);
            // setFlags replaces all flags, so it must come before addFlags or the read grant would
            // be lost.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                Resources resources = context.getResources();
                String errMessage = resources.getString(notAvailableTextResId);
                Toast.makeText(context, errMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
