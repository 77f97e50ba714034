/*
 * Builds and parses the names under which icon images are stored: a versioned PNG name from a base
 * name and version number, an unversioned prefix, and the version number read back out of a stored
 * name. Instances hold an icon's id, version, name and file name, and the instance
 * getStoredFileName feeds the file name and version into the static formatter.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DTIcon {

    /**
     * Argument 1 is the base name and argument 2 the integer version, so ("logo", 3) gives
     * dt_icon_logo.v3.png.
     */
    private static final String STORED_FILE_NAME_FORMAT = "dt_icon_%1$s.v%2$d.png";
    private static final String STORED_FILE_NAME_FORMAT_UNVERSIONED = "dt_icon_%1$s";

    private int id;
    private int version;
    private String name, fileName;

    public static String getStoredFileName(String name, int version) {
        return String.format(STORED_FILE_NAME_FORMAT, name, version);
    }

    public static String getStoredFileNameUnversioned(String name) {
        return String.format(STORED_FILE_NAME_FORMAT_UNVERSIONED, name);
    }

    // Reads the ".v<n>." part of a stored file name; defaults to version 1
    public static int getVersionFromFileName(String fileName) {
        // The v is optional, so .v3. and .3. both match and the first match wins; for
        // dt_icon_logo.v3.png the match .v3. loses its dots and v, leaving 3.
        Matcher matcher = Pattern.compile("\\.v?[0-9]+\\.").matcher(fileName);
        if (matcher.find()) {
            // Digits beyond the int range make parseInt throw NumberFormatException rather than
            // fall back to 1.
            return Integer.parseInt(fileName.substring(matcher.start(), matcher.end()).replace(".", "")
                .replace("v", ""));
        }
        return 1;
    }

    /**
     * Formats the fileName field, not name, together with the current version.
     */
    public String getStoredFileName() {
        return getStoredFileName(fileName, version);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
