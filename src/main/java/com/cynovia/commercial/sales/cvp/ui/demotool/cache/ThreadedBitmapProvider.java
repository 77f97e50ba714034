/*
 * Keeps decoded frames within prefetchRadius of the current index in the shared bitmaps map,
 * decoding ahead on a background HandlerThread. prefetch moves frames outside the window into
 * recycled, then requests the current frame and the next frames in the playing direction. load
 * queues each request once, tracking its index in pending and handing over one recycled bitmap as
 * a reuse candidate. FrameHandler decodes on the worker thread, while getBitmap decodes
 * synchronously on the caller. An OutOfMemoryError empties the cache and shrinks the radius for
 * all instances; release cancels queued decodes, stops the thread and then recycles what is
 * cached.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Simple threaded bitmap cache to keep the frames around the current index in memory.
 * Bitmaps leaving that range are moved to the recycled list, allowing one of them
 * to be reused by the next decode.
 * Using inbitmaps won't work across all api levels. Before 4.4 kitkat the frames
 * need to be the same size for this to have an effect.
 */
public final class ThreadedBitmapProvider extends BitmapProvider {

    /**
     * Static, so it is shared by every provider. decode lowers it by one on each OutOfMemoryError,
     * but never below 1.
     */
    public static int prefetchRadius = 4;

    /**
     * Indexes queued but not yet decoded, guarded by synchronizing on the list, so a frame is
     * queued at most once.
     */
    private final List<Integer> pending;
    private HandlerThread thread;
    private FrameHandler handler;
    /**
     * Bitmaps dropped from the window but not yet recycled, waiting to be reused by the next
     * decode.
     */
    private List<Bitmap> recycled;

    public ThreadedBitmapProvider(DemoTool tool, DTInteractionAnimation animation) {
        super(tool, animation);
        pending = new ArrayList<Integer>();
        recycled = new ArrayList<Bitmap>();

        thread = new HandlerThread(BitmapProvider.class.getSimpleName());
        thread.start();
        Looper looper = thread.getLooper();
        handler = new FrameHandler(looper);
    }

    @Override
    public final void release() {
        // Message what values are frame indexes, so removing messages by index cancels each queued
        // decode.
        synchronized (pending) {
            Iterator<Integer> iterator = pending.iterator();
            while (iterator.hasNext()) {
                Integer index = iterator.next();
                if (index != null) {
                    handler.removeMessages(index);
                }
            }
        }
        // A null handler makes later load calls return at once. super.release runs last so that
        // recycleIfReleased can clean up after a decode that is already running.
        handler = null;
        thread.quit();
        super.release();
    }

    @Override
    public final void prefetch(int index) {
        if (isInRange(index)) {
            // Example with radius 4 at index 10: frames outside 6 to 14 leave the cache, then 10
            // and 11 to 14 are requested (10 and 9 down to 6 when reversed).
            recycleOutOfRange(index);

            requestIfMissing(index);
            for (int a = 1; a <= prefetchRadius; a++) {
                requestIfMissing(index + (a * direction));
            }

            // Recycled bitmaps not taken by a load are recycled here.
            freeRecycled();
        }
    }

    @Override
    public final void load(int index) {
        if (handler == null) {
            return;
        }

        // Use a recycled bitmap for future decodes
        Bitmap recycle = takeRecycled();
        // The field is read once, so the rest of the method works with a single handler.
        FrameHandler handler = this.handler;
        synchronized (pending) {
            if (!pending.contains(index)) {
                handler.obtainMessage(index, recycle).sendToTarget();
                pending.add(index);
            }
        }
    }

    @Override
    public final Bitmap getBitmap(int index) {
        // Decodes on the calling thread even if the frame is cached or pending, and the result
        // replaces the cached entry.
        recycleOutOfRange(index);

        Bitmap recycle = takeRecycled();
        freeRecycled();
        return decode(index, recycle);
    }

    private Bitmap decode(int index, Bitmap inBitmap) {
        File image = StorageFiles.getDemoToolImageFileByIndex(tool, index);

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // The bounds pass only reads dimensions; with inSampleSize 1, the size computed below
        // equals the file's image size.
        bmOptions.inSampleSize = 1;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);

        if (inBitmap != null) {
            boolean sameSize = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From Android 4.4 (KitKat) onward we can re-use if the byte size of
                // the new bitmap is smaller than the reusable bitmap candidate
                // allocation byte count.
                int width = bmOptions.outWidth / bmOptions.inSampleSize;
                int height = bmOptions.outHeight / bmOptions.inSampleSize;
                // Example: a 1024x768 frame with an ARGB_8888 candidate needs 1024*768*4 =
                // 3,145,728 bytes, which must fit within the candidate's allocation.
                int byteCount = width * height * getBytesPerPixel(inBitmap.getConfig());
                sameSize = byteCount <= inBitmap.getAllocationByteCount();
            } else {
                // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
                sameSize = inBitmap.getWidth() == bmOptions.outWidth
                        && inBitmap.getHeight() == bmOptions.outHeight
                        && bmOptions.inSampleSize == 1;
            }

            if (sameSize) {
                bmOptions.inBitmap = inBitmap;
            } else {
                // A candidate that cannot be reused is recycled right away.
                inBitmap.recycle();
            }
        }

        // Decode the bitmap, reusing inBitmap if it fits
        bmOptions.inMutable = true;
        // This pass decodes the pixels; inMutable, set just above, is required for inBitmap reuse.
        bmOptions.inJustDecodeBounds = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
            // A failed decode caches nothing.
            if (bitmap == null) {
                return null;
            }
            synchronized (bitmaps) {
                bitmaps.put(index, bitmap);
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Dropping every cached frame frees memory, and the smaller radius keeps fewer frames
            // from then on.
            recycleAll();
            if (prefetchRadius > 1) {
                prefetchRadius--;
            }
            return null;
        }
    }

    private static final int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Configs not listed count as one byte per pixel.
        return 1;
    }

    private void recycleOutOfRange(int index) {
        // Emptying recycled first means it holds only bitmaps moved out during this pass.
        freeRecycled();

        // Keys are collected and removed after the scan, since removing from the map while
        // iterating its key set would throw.
        List<Integer> remove = new ArrayList<>();
        synchronized (bitmaps) {
            Set<Integer> set = bitmaps.keySet();
            Iterator<Integer> iterator = set.iterator();
            while (iterator.hasNext()) {
                Integer value = iterator.next();
                // Keeps indexes from index - prefetchRadius to index + prefetchRadius inclusive;
                // with radius 4 at index 10 that is 6 to 14.
                if (value < (index - prefetchRadius) || value > (index + prefetchRadius)) {
                    Bitmap bitmap = bitmaps.get(value);
                    // Moved rather than recycled, so the next takeRecycled can hand one to a
                    // decode.
                    recycled.add(bitmap);
                    remove.add(value);
                }
            }
            Iterator<Integer> removeIterator = remove.iterator();
            while (removeIterator.hasNext()) {
                bitmaps.remove(removeIterator.next());
            }
        }
    }

    private Bitmap takeRecycled() {
        // Hands out the oldest candidate, or null when none are waiting.
        return recycled.size() > 0 ? recycled.remove(0) : null;
    }

    private void freeRecycled() {
        Iterator<Bitmap> iterator = recycled.iterator();
        while (iterator.hasNext()) {
            Bitmap recycle = iterator.next();
            recycle.recycle();
        }
        recycled.clear();
    }

    private final class FrameHandler extends Handler {

        public FrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            int index = msg.what;
            // The message object is the reuse candidate, or null.
            Bitmap bitmap = (Bitmap) msg.obj;
            decode(index, bitmap);
            // If release already ran, the frame just stored is removed again and recycled.
            recycleIfReleased(index);

            synchronized (pending) {
                // The cast selects remove(Object); the int overload would remove by position
                // instead.
                pending.remove((Integer) index);
            }
        }
    }
}
