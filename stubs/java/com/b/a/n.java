// Stand-in for Picasso 2.x LruCache (obfuscated name com.b.a.n): memory cache of decoded bitmaps over android.util.LruCache.
package com.b.a;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class n {
    private final LruCache<String, Bitmap> cache;

    public n(Context context) {
        this(calculateMemoryCacheSize(context));
    }

    public n(int maxSize) {
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    private static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Unlike Picasso, this ignores the larger memory class available to largeHeap apps.
        int memoryClass = am != null && am.getMemoryClass() > 0 ? am.getMemoryClass() : 16;
        return (int) (1024L * 1024L * memoryClass / 7);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void set(String key, Bitmap bitmap) {
        // A null key or bitmap is skipped here, where Picasso throws NullPointerException.
        if (key != null && bitmap != null) cache.put(key, bitmap);
    }

    /** Clears the cache. */
    public void c() {
        cache.evictAll();
    }

    public void reset() {
        cache.evictAll();
    }
}
