// Stand-in for Fresco's nativecode.Bitmaps. Pinning keeps a bitmap's pixels in native memory; heap bitmaps need nothing.
package com.facebook.imagepipeline.nativecode;

import android.graphics.Bitmap;

public final class Bitmaps {
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private Bitmaps() { }

    public static void pinBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException("bitmap");
    }
}
