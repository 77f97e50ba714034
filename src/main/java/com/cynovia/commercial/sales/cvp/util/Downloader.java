/*
 * Every entry point goes through fetch, which checks the URL and HTTP status, streams the body in
 * 16 KiB chunks with progress, then moves the part file into place. downloadWithRetry repeats
 * fetch up to three times and reports one success or one failure. downloadDocument and
 * downloadHsseWithListener wrap it with a target and database bookkeeping, and download makes a
 * single silent attempt.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Blocking HTTP download of a URL to a file over HttpURLConnection; call it off the main thread.
 * The body goes to "<target>.part" first and is renamed once complete, so a target that exists
 * is always whole.
 */
public final class Downloader {

    private static final int ATTEMPTS = 3;

    public interface DownloadListener {
        void onProgress2(long done, long total);

        void onSuccess();

        void onFailure();
    }

    /** One attempt; a failure is only logged. */
    public static void download(String url, File target) {
        try {
            fetch(url, target, null);
        } catch (IOException e) {
            Log.w("Downloader", "Download failed: " + url, e);
        }
    }

    public static void downloadWithRetry(String url, File target, DownloadListener listener) {
        // Attempts follow each other with no pause, and each starts from zero, so a listener can
        // see done drop back after a failed attempt. A malformed URL also counts as a failed
        // attempt, since MalformedURLException is an IOException.
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                fetch(url, target, listener);
                if (listener != null) listener.onSuccess();
                return;
            } catch (IOException e) {
                Log.w("Downloader", "Attempt " + attempt + " failed: " + url, e);
            }
        }
        // Reached only when all three attempts threw.
        if (listener != null) listener.onFailure();
    }

    /** Stores the document's file and records it as downloaded before the listener hears of it. */
    public static void downloadDocument(final AbstractDocument document, File target, final DownloadListener listener) {
        downloadWithRetry(document.getURL(), target, new DownloadListener() {
            @Override
            public void onProgress2(long done, long total) {
                if (listener != null) listener.onProgress2(done, total);
            }

            @Override
            public void onSuccess() {
                // Private documents record themselves; public ones set the flag and are written
                // through the version DAO.
                if (document.isPrivateDocument()) {
                    document.asPrivateDocument().dbSetDownloaded();
                } else {
                    document.setDownloaded(true);
                    PublicDocumentVersionDao.update(document.asPublicDocumentVersion());
                }
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onFailure() {
                if (listener != null) listener.onFailure();
            }
        });
    }

    public static void downloadHsseWithListener(VersionedFileName file, DownloadListener listener) {
        // StorageFiles chooses the target file from the file's name and version.
        downloadWithRetry(file.getUrl(), StorageFiles.getFileFromHsseStorage(file.getFileName(), file.getVersion()), listener);
    }

    private static void fetch(String url, File target, DownloadListener listener) throws IOException {
        if (url == null || url.isEmpty()) throw new IOException("No URL");
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        File part = new File(target.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            // Any code outside 2xx fails the attempt. 206 passes, while 304 or 404 divide to 3 or
            // 4 and throw.
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            // getContentLengthLong returns -1 when the length is unknown, which turns off
            // per-chunk progress.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Creates missing parent directories and ignores a false result; a real failure shows
            // up when the part file is opened.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null && total > 0) listener.onProgress2(done, total);
                }
            }
            // Without a length the progress is reported once, as complete.
            if (listener != null && total <= 0 && done > 0) listener.onProgress2(done, done);
            // The old target is removed first because File.renameTo may fail onto an existing file
            // on some platforms.
            target.delete();
            if (!part.renameTo(target)) throw new IOException("Cannot store " + target);
        } finally {
            // Deletes any leftover part file after a failure; after a successful rename the part
            // no longer exists and this does nothing.
            part.delete();
            connection.disconnect();
        }
    }
}
