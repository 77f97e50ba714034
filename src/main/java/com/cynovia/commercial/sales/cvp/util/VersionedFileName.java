package com.cynovia.commercial.sales.cvp.util;

/**
 * Names one HSSE resource to download: the file is named after the backend id (its version in
 * HSSE storage), with an optional prefix, and is fetched from url.
 */
public final class VersionedFileName {
    private final int backendId;
    private final String extension;
    private final String url;
    private String prefix;

    public VersionedFileName(int backendId, String extension, String url) {
        this.backendId = backendId;
        this.extension = extension;
        this.url = url;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** "video_42.mp4" with prefix "video", "42.png" without a prefix. */
    public String getFileName() {
        return (prefix == null ? "" : prefix + "_") + backendId + "." + extension;
    }

    public int getVersion() {
        return backendId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return getFileName() + " (" + url + ")";
    }
}
