// Stand-in for the support MultiDex library. On API 21+ the platform loads every dex file itself, so install has nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() { }

    public static void install(Context context) {
    }
}
