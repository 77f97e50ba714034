/*
 * Turns a horizontal swipe that starts inside the layer bounds into animation progress. One
 * listener instance keeps offset, the sum of accepted x movement, and follows a single pointer id
 * across multi-touch. With scrub, each move scrubs every view from its base frame by offset over
 * the bounds width; without it, an offset above 50 pixels starts playback once and blocks new
 * gestures until onTeardown resets the listener. onPrepare must run before touches arrive, since
 * it sets the width that scrub divides by.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An animation that is played when the user performs a swipe.
 */
public class DragLinearAnimationLayer extends AnimationLayer {

    /**
     * Read once in onPrepare; later layout or bounds changes do not update it.
     */
    private int trackLength;

    // so that it can be settled
    private LinearDragListener touchListener2 = new LinearDragListener();

    public DragLinearAnimationLayer(Context context) {
        super(context);
    }

    public DragLinearAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLinearAnimationLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onPrepare() {
        trackLength = getBoundsWidth();
        setOnTouchListener(touchListener2);
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
        stopPlayback();
        touchListener2.reset();
    }


    private final class LinearDragListener implements OnTouchListener {

        private float startX;
        private double offset;
        private boolean tracking = false;
        private boolean thresholdReached = false;
        private boolean ended = false;
        private int pointerId = -1;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // After the threshold has been reached, and for touches outside the bounds, a
                    // DOWN starts no tracking.
                    if (!thresholdReached && containsPoint((int) event.getX(), (int) event.getY())) {
                        getRenderer().activate();
                        tracking = true;
                        ended = false;

                        int index = event.getActionIndex();
                        pointerId = event.getPointerId(index);
                        recordStartX(event, index);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (tracking && !ended) {
                        // The tracked pointer's index can differ from 0 once several fingers are
                        // down, so it is looked up by id.
                        int pointerIndex = event.findPointerIndex(pointerId);
                        float currentX = event.getX(pointerIndex);
                        float xMovement = currentX - startX;

                        // A leftward move without reverse breaks before startX is updated, so the
                        // next move is measured from the older point: from 100 to 80 and then to
                        // 110 adds only 10.
                        if (reverse || xMovement >= 0) {
                            // offset is not cleared on DOWN, so with scrub it keeps adding across
                            // gestures, matching scrubFromBase's fixed base.
                            offset += xMovement;
                            if (scrub) {
                                // With a track of 400 pixels and an offset of 200, every view
                                // scrubs to half its span past its base frame.
                                float movement = (float) (offset / trackLength);
                                for (AnimatedImageView imageView : imageViews) {
                                    boolean seekResult = imageView.scrubFromBase(movement);
                                    if (!seekResult && scrub) {
                                        // A false result means a view is already past an end;
                                        // settle sets ended so later moves are ignored until the
                                        // next DOWN, and clamps offset into 0..trackLength.
                                        touchListener2.settle();
                                    }
                                }
                            } else if (Math.abs(offset) > 50) {
                                thresholdReached = true;
                                startPlayback(true);
                            }
                        } else {
                            // left movement
                            break;
                        }
                        // Moving startX to the current point each time makes offset the sum of
                        // per-move deltas rather than the distance from the first touch.
                        recordStartX(event, pointerIndex);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (tracking) {
                        int index = event.getActionIndex();
                        if (event.getPointerId(index) == pointerId) {
                            // When the tracked finger lifts, tracking moves to pointer 0, or 1 if
                            // the lifted one was 0, and measuring restarts from its x so the
                            // switch adds no jump.
                            index = (index == 0 ? 1 : 0);
                            recordStartX(event, index);
                            pointerId = event.getPointerId(index);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Once the threshold is reached, UP leaves tracking on and the overlay active;
                    // deactivation then comes through finishAnimation.
                    if (tracking && !thresholdReached) {
                        getRenderer().deactivate();
                        tracking = false;
                        pointerId = -1;
                    }
                    break;
            }

            return true;
        }

        public final void settle() {
            ended = true;
            if (offset > trackLength) {
                offset = trackLength;
            } else if (offset < 0) {
                offset = 0;
            }
        }

        public final void reset() {
            // With scrub nothing is reset, so the offset survives teardown.
            if (!scrub) {
                thresholdReached = false;
                tracking = false;
                offset = 0;
            }
        }

        private void recordStartX(MotionEvent event, int index) {
            startX = event.getX(index);
        }
    }
}
