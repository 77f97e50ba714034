/*
 * Turns a circular finger drag into animation progress. The listener set in onPrepare measures the
 * heading of each finger movement from the previous point and compares it with an earlier heading.
 * Without scrub, a turn of more than 10 degrees in an allowed direction locks the listener and
 * starts playback of every view; with scrub, each turn of more than 1 degree moves every view by
 * that fraction of a full circle. onPrepare makes a new listener each time, so its state starts
 * fresh.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;

/**
 * An animation that is played when the user drags their finger in a circular motion.
 */
public class DragCircularAnimationLayer extends AnimationLayer {

    private boolean clockwise;

    public DragCircularAnimationLayer(Context context) {
        super(context);
    }

    public DragCircularAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragCircularAnimationLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onPrepare() {
        DTInteraction interaction = getRenderer().getInteraction();
        // The direction comes from the interaction's options, which must be set on the overlay
        // before prepare.
        clockwise = interaction.getOptions().isDirectionClockwise();
        setOnTouchListener(new CircularDragListener());
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
    }

    private final class CircularDragListener implements OnTouchListener {

        private float lastX = Float.MAX_VALUE;
        private float lastY = Float.MAX_VALUE;
        private float lastAngle;
        private boolean locked;
        private boolean dragging;
        /**
         * Set while a gesture that went down inside the bounds lasts, so its UP or CANCEL is
         * handled wherever it lands.
         */
        private boolean touched;


        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            boolean contains = containsPoint((int) x, (int) y);

            int action = event.getActionMasked();
            // Events count while a scrub drag is held (even outside the bounds), inside the
            // bounds, or as the end of a gesture that began inside; once locked, this listener
            // ignores every later event.
            if ((dragging || contains || (touched && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))) && !locked) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        getRenderer().activate();
                        touched = true;
                        // No heading yet; the first move of the gesture sets it.
                        lastAngle = Float.NaN;
                        if (scrub) {
                            dragging = true;
                        }
                        lastX = x;
                        lastY = y;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Float.MAX_VALUE marks that no DOWN has set a reference point yet.
                        if (lastX < Float.MAX_VALUE && lastY < Float.MAX_VALUE) {
                            // Moves of 1 pixel or less on either axis give no heading, but the
                            // point still becomes the new reference below.
                            if (Math.abs(x - lastX) > 1 && Math.abs(y - lastY) > 1) {
                                float currentAngle = angleTo(x, y);
                                if (Float.isNaN(lastAngle)) {
                                    lastAngle = currentAngle;
                                }
                                // Normalizes the turn into -180..180 degrees: from 170 to -170
                                // gives (190 - 170 + 180) % 360 - 180 = 20, a small turn rather
                                // than -340.
                                float difference = (((currentAngle + 360 - lastAngle) + 180) % 360 - 180);

                                // The direction test uses the sign of the current heading, not of
                                // the turn; on screen, positive headings point downward and count
                                // as clockwise, and any heading counts when reverse is set.
                                boolean correctDirection = (reverse || (currentAngle > 0 && clockwise) || (currentAngle < 0 && !clockwise));
                                // Without scrub, lastAngle keeps the gesture's first heading, so
                                // the 10-degree test measures the whole turn since then.
                                if (!scrub && Math.abs(difference) > 10 && correctDirection) {

                                    locked = true;
                                    startPlayback(true);

                                } else if (scrub && Math.abs(difference) > 1) {
                                    // lastAngle only advances on turns above 1 degree, so smaller
                                    // turns add up until they pass it.
                                    lastAngle = currentAngle;
                                    if (correctDirection) {
                                        for (AnimatedImageView imageView : imageViews) {
                                            // A 20-degree turn gives a fraction of about 0.056;
                                            // with a span of 30 frames that moves one frame,
                                            // negated for a counter-clockwise animation.
                                            imageView.moveByFraction((clockwise ? 1 : -1) * (difference / 360f));
                                        }
                                    }
                                }
                            }

                            lastX = x;
                            lastY = y;
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        getRenderer().deactivate();
                        dragging = false;
                        touched = false;
                        break;

                    default:
                        break;
                }
            }
            return true;
        }

        private float angleTo(float x, float y) {
            // atan2 returns radians in -pi..pi, so the heading in degrees lies in -180..180.
            return (float) (Math.atan2(y - lastY, x - lastX) * 180 / Math.PI);
        }
    }
}
