/*
 * Turns a pinch into animation progress. The touch listener set by onPrepare passes every event to
 * a ScaleGestureDetector, whose scale callback multiplies a running scale. With scrub, views are
 * scrubbed from their base frame by half the scale gain, and lifting the finger fixes the new base
 * and resets the scale to 1; without scrub, playback starts once the scale passes 1.1 and the
 * touch listener is removed. Only spreading the fingers counts unless reverse is set.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * An animation that is rendered when the user performs a pinch gesture.
 */
public class PinchAnimationLayer extends AnimationLayer {

    private PinchScaleListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of scale factors since the last reset, which happens only when a scrub
     * gesture ends.
     */
    private float scale = 1f;


    public PinchAnimationLayer(Context context) {
        super(context);
    }

    public PinchAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchAnimationLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onPrepare() {
        this.scaleListener = new PinchScaleListener();
        this.scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        setOnTouchListener(new PinchTouchListener());
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
    }


    /**
     * The listener that detects a scale and starts playback.
     */
    private final class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private boolean scaling = false;

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            if (detector.getScaleFactor() > 1 || reverse) {
                scale *= detector.getScaleFactor();
                if (scrub) {
                    if (!scaling) {
                        getRenderer().activate();
                        scaling = true;
                    }
                    // Equals (scale - 1) / 2: scale 1.6 gives 0.3, or 9 frames past base with a
                    // span of 30, and with reverse a scale of 0.8 gives -0.1.
                    float fraction = ((scale - 1) / 2 + 1) - 1;
                    for (AnimatedImageView imageView : imageViews) {
                        imageView.scrubFromBase(fraction);
                    }
                    invalidate();
                } else if (scale > 1.1f) {
                    // false keeps the frames the views already show instead of returning them to
                    // the display frame.
                    startPlayback(false);
                    getRenderer().activate();
                    // With the listener removed, no further events reach the detector, so playback
                    // starts only once.
                    setOnTouchListener(null);
                }
            }
            return true;
        }

        public final void resetScaling() {
            scaling = false;
        }
    }

    /**
     * The touch listener that receives input and passes it to the scale detector.
     */
    private final class PinchTouchListener implements OnTouchListener {

        private boolean touching = false;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!touching) {
                        touching = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Without scrub nothing is reset here, and the overlay stays active after the
                    // fingers lift.
                    if (touching && scrub) {
                        for (AnimatedImageView imageView : imageViews) {
                            imageView.setBaseFrame();
                        }
                        scale = 1f;
                        touching = false;
                        getRenderer().deactivate();
                        scaleListener.resetScaling();
                    }
                    break;
            }
            scaleDetector.onTouchEvent(event);
            // dispatchTouch ignores the returned value, so returning false has no effect there.
            return false;
        }
    }
}
