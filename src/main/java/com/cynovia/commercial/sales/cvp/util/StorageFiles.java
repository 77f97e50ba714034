package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTIcon;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.facebook.imagepipeline.memory.NativePooledByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The app's file layout: every directory lives under the app's private storage (files dir, and
 * the "hsse" dir from Context.getDir), and is created on first use.
 */
public final class StorageFiles {

    /** The authority of the app's FileProvider, through which other apps get its files. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.cynovia.sitibv.distributor.sales.cvp.fileprovider";

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    private static File filesDir() {
        return CvpApplication.getAppContext().getFilesDir();
    }

    public static File getDataDir() {
        return dir(filesDir(), "data");
    }

    public static File getTempDir() {
        return dir(filesDir(), "temp");
    }

    public static File getUploadDir() {
        return dir(filesDir(), "upload");
    }

    public static File getAcademyDataDir() {
        return dir(filesDir(), "academy");
    }

    private static File getHsseDir() {
        return CvpApplication.getAppContext().getDir("hsse", Context.MODE_PRIVATE);
    }

    private static File getDemoIconDir() {
        return dir(dir(filesDir(), "demotools"), "icons");
    }

    /** Takes back the world-readable flag that outgoing copies and opened files were given by earlier versions. */
    public static void makeFilesNotReadable() {
        for (File dir : new File[]{getDataDir(), getTempDir(), getUploadDir(), getAcademyDataDir(), getHsseDir()}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                file.setReadable(false, false);
                file.setReadable(true, true);
            }
        }
    }

    /** A null data file name (a document without extension) gives null. */
    public static File getDocumentDataFile(AbstractDocument document, boolean createdOffline) {
        String name = document.getDataFileName();
        if (name == null) return null;
        return new File(createdOffline ? getUploadDir() : getDataDir(), name);
    }

    public static File getDocumentImageFile(PublicDocumentVersion version, String size) {
        return new File(dir(getDataDir(), "thumbnails"), version.getId() + "_" + size + ".png");
    }

    public static File getValueCalculatorFile(PublicDocumentVersion version) {
        return new File(getDataDir(), "valuecalculator_" + version.getId() + ".json");
    }

    public static File getDiscoverySheetImageMapFile(DiscoverySheetElement element) {
        return new File(getDataDir(), "imagemap_" + element.getId() + ".png");
    }

    public static File getBlockDataFile(Block block) {
        return new File(getAcademyDataDir(), block.getDataFileName());
    }

    public static File getBlockPreviewFile(Block block) {
        return new File(getAcademyDataDir(), "preview_" + block.getId() + ".png");
    }

    public static File getDmtPreviewFile(DMTScene scene) {
        return new File(getAcademyDataDir(), "dmt_scene_" + scene.getId() + ".png");
    }

    public static File getHsseFileByName(String name) {
        return new File(getHsseDir(), name);
    }

    public static boolean hasHsseFile(String name) {
        return name != null && getHsseFileByName(name).exists();
    }

    /** The version is the backend id the name already carries, so the name alone locates the file. */
    public static File getFileFromHsseStorage(String name, int version) {
        return getHsseFileByName(name);
    }

    public static void deleteHsseFile(String name) {
        getHsseFileByName(name).delete();
    }

    public static void clearHsseFiles() {
        File[] files = getHsseDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static File getDemoToolDir(DemoTool tool) {
        return dir(dir(filesDir(), "demotools"), tool.getUuid());
    }

    public static File getDemoToolImageFile(DemoTool tool, String name) {
        return new File(getDemoToolDir(tool), name);
    }

    public static File getDemoToolImageFileByIndex(DemoTool tool, int frame) {
        return getDemoToolImageFile(tool, tool.getFrameNames().get(frame));
    }

    public static File getDemoToolAudioFile(DemoTool tool, String name) {
        return new File(getDemoToolDir(tool), name);
    }

    public static File getDemoIconFile(String name, int version) {
        return new File(getDemoIconDir(), DTIcon.getStoredFileName(name, version));
    }

    /** Highest stored version of the icon, 0 when none is stored. */
    public static int getLatestDemoIconVersion(String name) {
        File latest = getLatestDemoIconFile(name);
        return latest == null ? 0 : DTIcon.getVersionFromFileName(latest.getName());
    }

    public static File getLatestDemoIconFile(String name) {
        String prefix = DTIcon.getStoredFileNameUnversioned(name) + ".";
        File latest = null;
        File[] files = getDemoIconDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix) && (latest == null
                        || DTIcon.getVersionFromFileName(file.getName()) > DTIcon.getVersionFromFileName(latest.getName()))) {
                    latest = file;
                }
            }
        }
        return latest;
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Null when the file cannot be read. */
    public static String readFileToString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static NativePooledByteBuffer readFileToPooledBuffer(File file) throws IOException {
        return new NativePooledByteBuffer(Files.readAllBytes(file.toPath()));
    }

    /** For example 1536 gives "1.5 KB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGT".charAt(unit - 1));
    }

    /**
     * A file path for file URIs; for content URIs the provider's display name, else its "_data"
     * column, else the last path segment; "unknown" when none is found.
     */
    public static String resolveUriPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        for (String column : new String[]{OpenableColumns.DISPLAY_NAME, "_data"}) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
                // provider without this column
            }
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "unknown";
    }
}
