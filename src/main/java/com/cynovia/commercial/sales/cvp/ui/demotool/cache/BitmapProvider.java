/*
 * Base for caches of animation frames keyed by frame index. Subclasses implement prefetch, load
 * and getBitmap and store decoded frames in bitmaps. Every access to that map synchronizes on the
 * map itself, since decoding may run on another thread. direction, 1 or -1 after setReversed, lets
 * subclasses look ahead in the playing direction. release marks the provider as released before
 * recycling every cached frame.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.cache;

import android.graphics.Bitmap;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BitmapProvider {

    protected final Map<Integer, Bitmap> bitmaps;
    protected DemoTool tool;
    protected DTInteractionAnimation animation;
    protected int direction;
    /**
     * Volatile so that a decode on another thread sees the release.
     */
    private volatile boolean released;

    public BitmapProvider(DemoTool tool, DTInteractionAnimation animation) {
        super();

        this.bitmaps = new HashMap<Integer, Bitmap>();
        this.direction = 1;

        this.tool = tool;
        this.animation = animation;
    }

    public void release() {
        released = true;
        recycleAll();
    }

    /**
     * Recycles and drops the frame that a decode stored after release, which recycleAll no longer
     * sees.
     */
    protected final void recycleIfReleased(int index) {
        if (released) {
            Bitmap stale;
            synchronized (bitmaps) {
                stale = bitmaps.remove(index);
            }
            if (stale != null) {
                stale.recycle();
            }
        }
    }

    public final void setReversed(boolean reversed) {
        direction = reversed ? -1 : 1;
    }

    public final void recycleAll() {
        synchronized (bitmaps) {
            Iterator<Bitmap> iterator = bitmaps.values().iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next();
                bitmap.recycle();
            }
            bitmaps.clear();
        }
    }

    public final Bitmap getCachedBitmap(int index) {
        synchronized (bitmaps) {
            return bitmaps.get(index);
        }
    }

    protected final boolean isInRange(int index) {
        // Both bounds are inclusive: with start 0 and end 9, indexes 0 to 9 are valid.
        return index >= animation.getStart() && index <= animation.getEnd();

    }

    protected final boolean isCached(int index) {
        synchronized (bitmaps) {
            return bitmaps.containsKey(index);
        }
    }

    /**
     * Returns whether the frame was cached before the call, not whether a load was started.
     * Out-of-range indexes are never loaded.
     */
    protected final boolean requestIfMissing(int index) {
        boolean contains = isCached(index);
        if (!contains) {
            if (isInRange(index)) {
                load(index);
            }
        }
        return contains;
    }

    public abstract void prefetch(int index);

    public abstract void load(int index);

    public abstract Bitmap getBitmap(int index);

}
