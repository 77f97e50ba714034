package com.cynovia.commercial.sales.cvp.util;

import android.os.StrictMode;

/**
 * Process-wide set-up that needs no Context; CvpApplication runs it first. The app hands its
 * own files to other apps as file:// URIs (mail attachments, opened documents and videos), which
 * the default VM policy rejects from Android 7 on, so the VM policy is replaced by one without
 * that check.
 */
public final class StartupInitializer {

    public static void initialize() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
