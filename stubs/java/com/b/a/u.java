// Stand-in for Picasso 2.x (obfuscated name com.b.a.u): the shared image loader, with its Builder as u.a_2.
package com.b.a;

import android.content.Context;

import java.io.File;

public class u {
    private static volatile u singleton;

    final Context context;
    final n cache;

    u(Context context, n cache) {
        this.context = context;
        this.cache = cache;
    }

    /** Sets the shared instance returned by a(Context). */
    public static void a(u picasso) {
        if (picasso == null) throw new IllegalArgumentException("Picasso must not be null.");
        synchronized (u.class) {
            singleton = picasso;
        }
    }

    /** The shared instance, built with defaults if none was set. */
    public static u a(Context context) {
        if (singleton == null) {
            synchronized (u.class) {
                if (singleton == null) singleton = new a_2(context).a();
            }
        }
        return singleton;
    }

    /** A request for an image file. */
    public y a(File file) {
        return new y(this, file);
    }

    public static class a_2 {
        private final Context context;
        private n cache;

        public a_2(Context context) {
            if (context == null) throw new IllegalArgumentException("Context must not be null.");
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Memory cache. */
        public a_2 a(n memoryCache) {
            if (memoryCache == null) throw new IllegalArgumentException("Memory cache must not be null.");
            this.cache = memoryCache;
            return this;
        }

        /** Builds the loader. */
        public u a() {
            return new u(context, cache != null ? cache : new n(context));
        }
    }
}
