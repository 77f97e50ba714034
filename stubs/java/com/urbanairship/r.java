// Stand-in for Urban Airship's UAirship (obfuscated name com.urbanairship.r), kept in memory; no push service is contacted.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.k;

public class r {
    private static volatile Application application;
    private static volatile r shared;

    private final k pushManager = new k();

    /** takeOff: binds the SDK to the application. */
    public static void a(Application app) {
        if (app == null) throw new IllegalArgumentException("Application argument must not be null");
        application = app;
    }

    /** The shared instance, created on first use. */
    public static r a() {
        if (shared == null) {
            synchronized (r.class) {
                if (shared == null) shared = new r();
            }
        }
        return shared;
    }

    /** The push manager. */
    public k m() {
        return pushManager;
    }

    /** The application's package name. */
    public static String b() {
        return h().getPackageName();
    }

    /** The application context. */
    public static Context h() {
        if (application == null) throw new IllegalStateException("TakeOff must be called first.");
        return application.getApplicationContext();
    }
}
