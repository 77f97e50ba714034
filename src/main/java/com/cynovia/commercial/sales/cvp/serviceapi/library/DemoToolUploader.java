/*
 * Builds a URL under the demo tool's own path and passes it, along with a local file chosen by
 * StorageFiles, to Downloader.download. Frames and audio differ only in the category segment and
 * in which StorageFiles method picks the file.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.net.Uri;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;

public final class DemoToolUploader {

    public static void uploadFrame(final DemoTool demoTool, final String fileName) {
        final File file = StorageFiles.getDemoToolImageFile(demoTool, fileName);
        uploadFile(demoTool, "frame", fileName, file);
    }

    public static void uploadAudio(final DemoTool demoTool, final String fileName) {
        final File file = StorageFiles.getDemoToolAudioFile(demoTool, fileName);
        uploadFile(demoTool, "audio", fileName, file);
    }

    private static void uploadFile(DemoTool demoTool, String category, String fileName, File file) {
        final Uri path = Uri.parse(demoTool.getPath());
        Uri frameUri = Uri.withAppendedPath(path, category);
        Uri documentUri = Uri.withAppendedPath(frameUri,
                String.valueOf(demoTool.getDocument().getId()));
        Uri imageUri = Uri.withAppendedPath(documentUri, fileName);

        String url = imageUri.toString();
        Downloader.download(url, file);
    }
}
