package com.cynovia.commercial.sales.cvp.util;

/**
 * Process-wide set-up that needs no Context; CvpApplication runs it first. There is nothing to set
 * up at present: the VM policy is left as the platform sets it, since the app hands its own files
 * to other apps (mail attachments, opened documents and videos) as content URIs of its
 * FileProvider with read access granted, not as file:// URIs.
 */
public final class StartupInitializer {

    public static void initialize() {
    }
}
