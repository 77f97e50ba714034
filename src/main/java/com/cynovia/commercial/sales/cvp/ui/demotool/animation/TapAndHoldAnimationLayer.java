/*
 * Plays the layer's animation only while a press that began inside the image is held. A touch
 * listener is attached in onPrepare and removed in onTeardown, which also resets the holding flag.
 * Release or cancel stops playback and deactivates the renderer, but only for a press that started
 * it.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Layer that plays its animation while a finger is held down inside the image; lifting the finger
 * before the animation completes stops it.
 */
public class TapAndHoldAnimationLayer extends AnimationLayer {

    /**
     * True only after a down inside the image, so a release from a press that began elsewhere does
     * nothing.
     */
    private boolean holding;

    public TapAndHoldAnimationLayer(Context context) {
        super(context);
    }

    @Override
    public final void onPrepare() {
        // Touches are handled only between prepare and teardown.
        setOnTouchListener(new HoldTouchListener());
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
        holding = false;
    }

    private final class HoldTouchListener implements OnTouchListener {

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on a down outside the image means Android sends this
                    // listener none of that gesture's later events.
                    if (!containsPoint((int) event.getX(), (int) event.getY())) {
                        return false;
                    }
                    holding = true;
                    getRenderer().activate();
                    startPlayback(true);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Without the holding check, a cancel after teardown or a stray up would stop
                    // the animation and deactivate the renderer again.
                    if (holding) {
                        holding = false;
                        stopPlayback();
                        getRenderer().deactivate();
                    }
                    break;

                default:
                    break;
            }
            // Consumes every event of a press that began inside, so the up or cancel reaches this
            // listener.
            return true;
        }
    }
}
