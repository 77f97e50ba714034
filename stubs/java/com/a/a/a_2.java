// Stand-in for an obfuscated start/stop pair that the app calls only in Jenkins (QA) builds; the library's role is not
// known, so there is nothing to start or stop here.
package com.a.a;

import android.app.Application;

public final class a_2 {
    private a_2() { }

    public static void a(Application application) {
    }

    public static void a() {
    }
}
