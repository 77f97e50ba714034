/*
 * Starts the layer's animation when the user flings horizontally in the configured direction, with
 * the gesture beginning on the image. onPrepare reads the direction from the interaction options
 * and installs a touch listener that feeds a GestureDetector. The fling callback checks the
 * distance and its sign, then activates the renderer, starts playback and removes the touch
 * listener, so a swipe triggers once until onPrepare runs again.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Layer supporting swipe gestures in a left or right direction. The touch event will need to start
 * on the image to be considered.
 */

public class SwipeAnimationLayer extends AnimationLayer {

    private boolean directionLeft;

    public SwipeAnimationLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwipeAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeAnimationLayer(Context context) {
        super(context);
    }

    @Override
    public final void onPrepare() {
        directionLeft = getRenderer().getInteraction().getOptions().isDirectionLeft();
        FlingListener listener = new FlingListener();
        GestureDetector detector = new GestureDetector(getContext(), listener);
        setOnTouchListener(new SwipeTouchListener(detector));
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
    }

    private final class SwipeTouchListener implements OnTouchListener {

        private GestureDetector detector;

        /**
         * Decided on each ACTION_DOWN and kept for the rest of that gesture.
         */
        private boolean tracking;

        public SwipeTouchListener(GestureDetector detector) {
            this.detector = detector;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                tracking = containsPoint((int) event.getX(), (int) event.getY());
            }
            if (!tracking) {
                // Returning false on the down event leaves the later events of that gesture to
                // other handlers.
                return false;
            }

            detector.onTouchEvent(event);
            return true;
        }
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            if (start == null || end == null) {
                return false;
            }

            // Only the horizontal distance between the down event and the current event counts;
            // velocity and vertical movement are ignored.
            float xDiff = end.getX() - start.getX();
            // Needs more than 100 pixels. With directionLeft true, a move from x 300 to 150 (diff
            // -150) triggers, while a move from 300 to 450 does not.
            if (Math.abs(xDiff) > 100) {
                if ((directionLeft && (xDiff < 0)) || (!directionLeft && (xDiff > 0))) {
                    getRenderer().activate();
                    startPlayback(true);
                    setOnTouchListener(null);
                }
            }

            // Returns true even when no swipe matched.
            return true;
        }
    }
}
