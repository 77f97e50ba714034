package com.cynovia.commercial.sales.cvp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.b.a.n;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows stored image files in ImageViews, decoded down to the size needed and kept in a memory
 * cache keyed by path, size and modification time (so a re-downloaded file is decoded afresh).
 * requestManager is the image library's memory cache that CvpApplication installs and that
 * callers clear.
 */
public final class ImageLoader {

    public static n requestManager;

    private static final LruCache<String, Bitmap> bitmaps =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static boolean loadImage(ImageView view, File file) {
        return loadImage(view, file, Math.max(view.getResources().getDisplayMetrics().widthPixels,
                view.getResources().getDisplayMetrics().heightPixels));
    }

    /** Returns false, leaving the view as it is, when the file is missing or cannot be decoded. */
    public static boolean loadImage(ImageView view, File file, int sizePx) {
        Bitmap bitmap = decode(file, sizePx);
        if (bitmap == null) {
            return false;
        }
        view.setImageBitmap(bitmap);
        return true;
    }

    /** Decodes the files into the cache in the background, at screen size. */
    public static void preloadImages(Context context, List<File> files) {
        final int sizePx = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        final List<File> copy = new ArrayList<>(files);
        IsolatedAsyncTask.runOnDefaultExecutor(() -> {
            for (File file : copy) {
                decode(file, sizePx);
            }
        });
    }

    private static Bitmap decode(File file, int sizePx) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String key = file.getAbsolutePath() + "@" + sizePx + "@" + file.lastModified();
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (sizePx > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= sizePx) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) {
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
