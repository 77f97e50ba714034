/*
 * Starts the layer's animation on a tap that begins on the image. onPrepare installs a touch
 * listener that remembers a down event landing inside the image. On the matching ACTION_UP it
 * activates the renderer and starts playback, and onTeardown removes the listener.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TapAnimationLayer extends AnimationLayer {

    /**
     * Only its null state is read; it marks that the current gesture began on the image.
     */
    MotionEvent downEvent;

    public TapAnimationLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TapAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapAnimationLayer(Context context) {
        super(context);
    }

    @Override
    public final void onPrepare() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = true;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (containsPoint((int) event.getX(), (int) event.getY())) {
                        // Consuming the down event is what lets the following events of the
                        // gesture reach this listener.
                        downEvent = event;
                    } else {
                        downEvent = null;
                        consumed = false;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // The up position is not checked, so releasing outside the image still counts;
                    // a cancel only clears the state.
                    if (downEvent != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        getRenderer().activate();
                        startPlayback(true);
                    }
                    downEvent = null;
                    consumed = false;
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
    }

    @Override
    public final void onTeardown() {
        setOnTouchListener(null);
    }

}
