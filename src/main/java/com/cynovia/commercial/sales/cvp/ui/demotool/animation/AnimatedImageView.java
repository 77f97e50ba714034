/*
 * Shows an animation one frame at a time, with bitmaps from a BitmapProvider chosen in init by
 * platform level. The current frame moves in two ways: the AnimationTicker, which the Handler runs
 * every frameDelay milliseconds to step one frame, or callers through seekToFrame, moveByFraction
 * and scrubFromBase. seekToFrame wraps or clamps the frame into the animation's start..end range
 * and, at a non-looping end, stops playback and calls the listener for that end; onDraw then
 * fetches the bitmap for the new frame. init must run before the other methods, which use the
 * animation and renderer it sets.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionOptions;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.BitmapProvider;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.FrameBitmapCache;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.ThreadedBitmapProvider;

/**
 * An ImageView that shows one frame of an animation at a time, taken from a BitmapProvider.
 * The bitmap is only replaced when the current frame has changed since the last draw.
 */
public class AnimatedImageView extends ImageView {

    private BitmapProvider renderer;
    /**
     * currentFrame is the frame to show, baseFrame is the anchor for scrubFromBase, and
     * previousPosition is the last requested position before wrapping or clamping.
     */
    private int currentFrame;
    private int baseFrame;
    private int previousPosition;
    /**
     * Starting at -1 makes the first onDraw fetch a bitmap unless the current frame is itself -1.
     */
    private int lastDrawnFrame = -1;

    private Handler handler;
    private AnimationTicker ticker;
    private CompletionListener completionListener;
    private BoundaryListener boundaryListener;
    /**
     * Milliseconds between ticks at speed 1; setSpeed divides this base value rather than the
     * current delay.
     */
    private int frameDelay = 66;
    private DTInteractionAnimation animation;
    private boolean playingBackward;
    private boolean playbackEnabled = true;

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void init(DemoTool demoTool, DTInteractionAnimation animation) {
        this.handler = new Handler();
        this.animation = animation;

        // From Lollipop on, frames come from ThreadedBitmapProvider; older versions use a
        // FrameBitmapCache sized from available memory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.renderer = new ThreadedBitmapProvider(demoTool, animation);
        } else {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // availMem is in bytes and is split evenly by the number of animations in the
            // interaction, since each of them gets its own view and cache.
            long availableMegs = mi.availMem / animation.getOptions().getAnimations().size();
            this.renderer = new FrameBitmapCache(demoTool, animation, availableMegs);
        }

        syncFrame();
    }

    public final void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public final void setBoundaryListener(BoundaryListener listener) {
        this.boundaryListener = listener;
    }


    /**
     * Resets current, base and previous positions to the animation's display frame and prefetches
     * it; the handler is recreated if release had dropped it.
     */
    public final void syncFrame() {
        if (handler == null) {
            handler = new Handler();
        }
        currentFrame = animation.getDisplay();
        previousPosition = animation.getDisplay();
        renderer.prefetch(animation.getDisplay());
        baseFrame = animation.getDisplay();
    }

    public final void startPlayback() {
        // Stopping first ensures only one ticker is ever posted on the handler.
        stopPlayback();
        ticker = new AnimationTicker();
        ticker.scheduleNext();
    }

    public final void stopPlayback() {
        if (handler != null && ticker != null) {
            ticker.cancel();
            // removeCallbacks drops a post that is still waiting, and cancel stops the ticker from
            // posting itself again if this runs from inside its own run.
            handler.removeCallbacks(ticker);
            ticker = null;
        }
    }

    public final boolean isPlaying() {
        return ticker != null;
    }

    public final void setSpeed(float speed) {
        if (speed > 0) {
            // For example, speed 2 gives 33 ms and speed 0.5 gives 132 ms; zero or negative speeds
            // leave the delay unchanged.
            frameDelay = (int) (66f / speed);
        }
    }


    public final void setReversed(boolean reversed) {
        // While playback is disabled, calls to change direction are ignored and the ticker keeps
        // its current direction.
        if (playbackEnabled) {
            playingBackward = reversed;
            renderer.setReversed(reversed);
        }
    }

    public final void setPlaybackEnabled(boolean enabled) {
        this.playbackEnabled = enabled;
    }


    /**
     * Returns false only for a non-looping animation when both the previous request and this one
     * lie past the same end; that repeat is not reported again and nothing is redrawn.
     */
    public final boolean seekToFrame(int position) {
        DTInteractionOptions options = animation.getOptions();
        // the requested position is remembered, not the wrapped or clamped one
        int newPosition = position;

        if ((position < animation.getStart())) {
            if (options.isLoop()) {
                // With start 10 and end 40 (31 frames), position 5 becomes 36.
                int loops = Math.abs(position - animation.getStart()) / animation.getFramesCount();
                loops += 1;
                position += loops * animation.getFramesCount();

            } else {
                // The first request below start clamps to start, stops playback and calls the
                // boundary listener; further requests that stay below start return false at the
                // check above.
                if (previousPosition < animation.getStart()) {
                    previousPosition = position;
                    return false;
                }
                position = animation.getStart();
                stopPlayback();
                if (boundaryListener != null) {
                    boundaryListener.onBoundary();
                }
            }
        }

        if (position > animation.getEnd()) {
            if (options.isLoop()) {
                // With start 10, end 40 and 31 frames, position 45 gives one loop and becomes 14.
                int loops = Math.abs(position - animation.getEnd()) / animation.getFramesCount();
                loops += 1;
                position -= loops * animation.getFramesCount();

            } else {
                if (previousPosition > animation.getEnd()) {
                    previousPosition = position;
                    return false;
                }

                // Option 0 jumps to the options' frame clamped into start..end, for example frame
                // 5 with start 10 becomes 10; since position is past end here, option 1 and any
                // other value both land on end.
                switch (options.getOption()) {
                    case 0:
                        position = Math.max(Math.min(options.getFrame(), animation.getEnd()), animation.getStart());
                        break;
                    case 1:
                        position = Math.min(position, animation.getEnd());
                        break;
                    default:
                        position = animation.getEnd();
                        break;
                }
                stopPlayback();
                if (completionListener != null) {
                    completionListener.onComplete();
                }
            }
        }

        currentFrame = position;
        previousPosition = newPosition;
        renderer.prefetch(position);
        invalidate();
        return true;
    }


    public final void moveByFraction(float fraction) {
        // The change is truncated to whole frames: with start 10 and end 40 the span is 30, so a
        // fraction of 0.05 gives 1 frame and 0.03 gives 0, which is dropped.
        int change = (int) (getFrameSpan() * fraction);
        if (change != 0) {
            int newFrame = currentFrame + change;
            seekToFrame(newFrame);
        }
    }

    public final boolean scrubFromBase(float fraction) {
        // The offset is taken from baseFrame and not from the current frame, so calls with a
        // growing fraction replace each other instead of adding up; from base 10 with span 30, 0.5
        // seeks to 25.
        int change = (int) (getFrameSpan() * fraction);
        return seekToFrame(baseFrame + change);
    }

    public final void setBaseFrame() {
        // Called when a gesture ends so that the next scrub continues from the frame now shown.
        baseFrame = currentFrame;
    }

    private int getFrameSpan() {
        return animation.getEnd() - animation.getStart();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Bitmaps are fetched only when the frame changed, trying getCachedBitmap before getBitmap; a
        // recycled bitmap is never set.
        if (currentFrame != lastDrawnFrame) {
            Bitmap frame = renderer.getCachedBitmap(currentFrame);
            if (frame == null) {
                frame = renderer.getBitmap(currentFrame);
            }
            if (frame != null && !frame.isRecycled()) {
                setImageBitmap(frame);
            }
            lastDrawnFrame = currentFrame;

        } else {
            // On an unchanged frame, an image whose cached bitmap has since been recycled is
            // cleared so it is not drawn.
            Bitmap frame = renderer.getCachedBitmap(currentFrame);
            if (frame != null && frame.isRecycled()) {
                setImageBitmap(null);
            }
        }
        super.onDraw(canvas);
    }

    public final void release() {
        if (renderer != null) {
            renderer.release();
        }
        // With the handler gone, scheduleNext posts nothing more, so playback stops after the
        // current tick.
        handler = null;
    }

    private final class AnimationTicker implements Runnable {

        private boolean cancelled = false;

        public AnimationTicker() {
        }

        public final void scheduleNext() {
            if (handler != null && !cancelled) {
                handler.postDelayed(this, frameDelay);
            }
        }

        public final void cancel() {
            cancelled = true;
        }

        @Override
        public final void run() {
            int position = currentFrame;
            // Stepping below start or above end by one lets seekToFrame wrap or clamp it and fire
            // the end listeners.
            if ((playingBackward) && currentFrame >= animation.getStart()) {
                position--;
            } else if (!playingBackward && currentFrame <= animation.getEnd()) {
                position++;
            }

            seekToFrame(position);
            // If seekToFrame stopped playback during this run, the cancelled flag keeps this call
            // from posting again.
            scheduleNext();
        }
    }

    public interface CompletionListener {

        void onComplete();
    }

    public interface BoundaryListener {
        void onBoundary();
    }
}
