/*
 * Keeps a window of decoded frame bitmaps around the current frame of a demo animation and fills
 * it from a background HandlerThread. Frame numbers travel as the what field of messages to
 * DecodeHandler. pendingFrames records each frame posted but not yet finished, so a frame is not
 * posted twice and stale requests can be withdrawn with removeMessages. prefetch requests frames
 * ahead in direction, moves currentFrame, evicts far bitmaps and trims the queue. PreloadTask
 * checks once a second on the constructing thread's looper and tops up the window when the frame
 * has not changed for over a second; release stops both loops.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.facebook.imagepipeline.memory.NativePooledByteBuffer;
import com.facebook.imagepipeline.nativecode.Bitmaps;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Decodes demo frames on a background thread and keeps at most about maxCachedFrames bitmaps in
 * bitmaps, centred on currentFrame. When the two locks are nested, bitmaps is always
 * taken before pendingFrames.
 */
public final class FrameBitmapCache extends BitmapProvider {
    private Handler decodeHandler;
    private HandlerThread decodeThread;
    private Handler uiHandler;
    /**
     * Set once in the constructor by integer division: a duration of 67,600,000 gives 33,800,000 /
     * 3,380,000 = 10 frames, and anything under 6,760,000 gives zero, in which case preloadNearby
     * requests nothing.
     */
    private int maxCachedFrames;
    /**
     * Package-private; FrameDistanceComparator and preloadNearby use it as the centre of the
     * window, and only prefetch updates it.
     */
    int currentFrame;
    /**
     * Frames posted for decoding and not yet finished; guarded by its own monitor because load,
     * prefetch and DecodeHandler touch it from different threads.
     */
    private final List<Integer> pendingFrames = new ArrayList<>();
    private PreloadTask preloadTask = new PreloadTask();
    /**
     * Static, so changing it affects every instance.
     */
    public static int preloadRadius = 5;
    /**
     * Time of the last frame change seen by prefetch; it starts at zero, so the first PreloadTask
     * run preloads at once.
     */
    private long lastAccessTime;

    public FrameBitmapCache(DemoTool animation, final DTInteractionAnimation interaction, long duration) {
        super(animation, interaction);
        // Number of frames kept in memory, derived from the given duration
        maxCachedFrames = (int) (duration / 2L / 3380000L);
        decodeThread = new HandlerThread(BitmapProvider.class.getSimpleName());
        decodeThread.start();
        final Looper looper = decodeThread.getLooper();
        decodeHandler = new DecodeHandler(looper);

        // Bound to the looper of the constructing thread, which therefore needs one; PreloadTask
        // runs there.
        uiHandler = new Handler();
        // Runs the first preload check synchronously and schedules the next one a second later.
        preloadTask.run();
    }

    @Override
    public void release() {
        // Withdraws decode requests that are still queued; a frame already being decoded still
        // finishes.
        synchronized (pendingFrames) {
            for (Integer pendingFrame : pendingFrames) {
                if (pendingFrame != null && decodeHandler != null) {
                    decodeHandler.removeMessages(pendingFrame);
                }
            }
        }
        // From here load posts nothing more.
        decodeHandler = null;
        decodeThread.quit();
        // Ends the PreloadTask loop, which otherwise reposts itself every second.
        uiHandler.removeCallbacks(preloadTask);
        super.release();
    }

    @Override
    public void prefetch(int currentFrame) {
        // Count frames that are subsequent to the preloaded radius
        if (isInRange(currentFrame)) {
            // The current frame and the next preloadRadius frames in direction are always
            // requested; only if every request returns true does the while loop go on, one frame
            // per pass, until one returns false. Example: radius 5, direction 1 and frame 10 ask
            // for 10 through 15, then 16, 17 and so on.
            int preload = 1;
            // Preload frames that are in and out of the preload radius
            // so we can have an indicator that all frames are cached.
            boolean coveredWholeRadius = requestIfMissing(currentFrame);
            for (int i = 1; i <= preloadRadius; i++) {
                coveredWholeRadius &= requestIfMissing(direction * i + currentFrame);
            }
            while (coveredWholeRadius) {
                coveredWholeRadius = requestIfMissing((preloadRadius + preload) * direction + currentFrame);
                preload++;
            }

            // Only a real frame change refreshes lastAccessTime, so repeated calls for the same
            // frame let PreloadTask resume after a second.
            if (this.currentFrame != currentFrame) {
                lastAccessTime = System.currentTimeMillis();
            }

            this.currentFrame = currentFrame;
            // Remove frames that are outside the current covered radius
            evictDistantFrames();

            synchronized (pendingFrames) {
                // Keeps at most preloadRadius + 1 pending requests, dropping those farthest from
                // the new current frame. Example: radius 5 and eight pending give dropped = 2, the
                // first two entries of the copy sorted farthest first.
                if (pendingFrames.size() > preloadRadius + 1) {
                    int dropped = pendingFrames.size() - preloadRadius - 1;
                    ArrayList<Integer> stopDecoding = new ArrayList<>(dropped);
                    // Sorting a copy leaves pendingFrames in posting order.
                    ArrayList<Integer> pendingClone = new ArrayList<>(pendingFrames);

                    Collections.sort(pendingClone, new FrameDistanceComparator());
                    for (int i = 0; i < dropped; i++) {
                        stopDecoding.add(pendingClone.get(i));
                    }

                    for (Integer pendingFrame : stopDecoding) {
                        if (pendingFrame != null && decodeHandler != null) {
                            decodeHandler.removeMessages(pendingFrame);
                            // pendingFrame is an Integer, so this is remove(Object); an int here
                            // would remove by index.
                            pendingFrames.remove(pendingFrame);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void load(int frame) {
        if (decodeHandler != null) {
            Handler handler = decodeHandler;
            // Boxed so that contains and the later remove compare by value rather than by list
            // index.
            Integer frameNo = frame;
            // The check and the post happen under one lock, so two callers cannot post the same
            // frame twice.
            synchronized (pendingFrames) {
                if (!pendingFrames.contains(frameNo)) {
                    handler.obtainMessage(frameNo).sendToTarget();
                    pendingFrames.add(frameNo);
                }
            }
        }
    }

    @Override
    public Bitmap getBitmap(int frameNo) {
        // Decodes synchronously on the calling thread and also stores the result in bitmaps.
        return decodeFrame(frameNo);
    }

    /**
     * Runs on whichever thread calls it, the decode thread or the caller of getBitmap. The file is
     * read into a pooled native buffer, copied to a byte array and decoded; the buffer is closed
     * in finally even when decoding throws. A null decode returns null without touching bitmaps.
     */
    private Bitmap decodeFrame(int frameNo) {
        File imageFile = StorageFiles.getDemoToolImageFileByIndex(tool, frameNo);

        Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmaps.BITMAP_CONFIG;

        try {
            NativePooledByteBuffer pooledByteBuffer = StorageFiles.readFileToPooledBuffer(imageFile);
            try {
                byte[] byteArray = pooledByteBuffer.toByteArray();
                bmp = BitmapFactoryInstrumentation.decodeByteArray(byteArray, 0,
                        byteArray.length, options);
            } finally {
                pooledByteBuffer.close();
            }

            if (bmp == null) {
                return null;
            }
            // The bitmap is pinned before it is published to bitmaps.
            Bitmaps.pinBitmap(bmp);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            recycleAll();
            return null;
        } catch (Exception e) {
            return null;
        }
        // While preloadNearby or evictDistantFrames hold this lock, the decode thread waits here.
        synchronized (bitmaps) {
            bitmaps.put(frameNo, bmp);
        }
        return bmp;
    }

    /**
     * Runs on decodeThread one message at a time, so frames decode in the order they were posted.
     */
    private final class DecodeHandler extends Handler {
        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int frameNo = msg.what;
            decodeFrame(frameNo);
            // The frame goes to recycleIfReleased before its request is cleared from
            // pendingFrames.
            recycleIfReleased(frameNo);

            synchronized (pendingFrames) {
                // Cleared only after decoding, so a second load for the same frame is
                // ignored while this one runs.
                pendingFrames.remove(Integer.valueOf(frameNo));
            }
        }
    }

    /**
     * Reposts itself every second on uiHandler until release removes it.
     */
    private final class PreloadTask implements Runnable {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastAccessTime > 1000) {
                preloadNearby();
            }
            uiHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Evicts first so that the free-slot count is taken after trimming, then requests up to
     * (maxCachedFrames - bitmaps.size()) / 2 frames after currentFrame in direction that are
     * neither cached nor pending. Example: 10 slots with 4 cached ask for the next three frames.
     * Holding the bitmaps lock also stops the decode thread from adding entries, so the size stays
     * fixed during the loop.
     */
    public void preloadNearby() {
        evictDistantFrames();
        synchronized (bitmaps) {
            for (int i = 1; i <= (maxCachedFrames - bitmaps.size()) / 2; i++) {
                final int nextFrame = currentFrame + i * direction;
                // load takes this lock again, which a Java monitor allows on the same thread.
                synchronized (pendingFrames) {
                    if (!isCached(nextFrame)
                            && !pendingFrames.contains(nextFrame)) {
                        load(nextFrame);
                    }
                }
            }
        }
    }

    /**
     * Acts only above capacity, and then removes every frame farther than maxCachedFrames / 2 from
     * currentFrame, whether or not that frees exactly enough. With 10 slots and frame 20, only 15
     * to 25 survive. If all cached frames are close, none are removed and the size stays above the
     * limit.
     */
    private void evictDistantFrames() {
        synchronized (bitmaps) {

            if (bitmaps.size() > maxCachedFrames) {
                // Keys are collected first because removing inside the entrySet loop would throw
                // ConcurrentModificationException.
                ArrayList<Integer> toEvict = new ArrayList<>();
                for (Map.Entry<Integer, Bitmap> entry : bitmaps.entrySet()) {
                    final int lastFrame = entry.getKey();
                    if (Math.abs(lastFrame - currentFrame) > maxCachedFrames / 2) {
                        // No need to evict frames that are close to the current frame.
                        toEvict.add(entry.getKey());
                    }
                }
                for (Integer frameNum : toEvict) {
                    Bitmap bitmap = bitmaps.remove(frameNum);
                    // After recycle the pixels are gone, so no caller may keep drawing a bitmap
                    // whose frame was evicted.
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Sorts frames farthest from currentFrame first: with currentFrame 10, frame 4 (distance 6)
     * comes before 12 (distance 2). Equal distances and null entries compare as equal.
     */
    private class FrameDistanceComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            int result = 0;

            if (lhs != null && rhs != null) {
                int lhsFrame = Math.abs(lhs - currentFrame);
                int rhsFrame = Math.abs(rhs - currentFrame);
                if (rhsFrame < lhsFrame) {
                    result = -1;
                } else if (lhsFrame != rhsFrame) {
                    result = 1;
                }
            }
            return result;
        }
    }
}
