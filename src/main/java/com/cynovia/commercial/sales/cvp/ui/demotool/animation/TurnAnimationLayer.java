/*
 * Starts the layer's animation when the display rotation changes, for instance between landscape
 * and portrait. onPrepare records the current display rotation and enables an orientation
 * listener. Each orientation event compares the display rotation with the recorded one; on a
 * change it activates the renderer, starts playback and records the new value. onTeardown and
 * release disable the listener.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.OrientationEventListener;

/**
 * Layer supporting rotation from landscape to portrait in either orientation.
 */
public class TurnAnimationLayer extends AnimationLayer {

    private OrientationListener orientationListener;
    /**
     * Display rotation constant from Surface, as last seen.
     */
    private int rotation;

    public TurnAnimationLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TurnAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TurnAnimationLayer(Context context) {
        super(context);
    }

    @Override
    public final void onPrepare() {
        rotation = getCurrentRotation();
        orientationListener = new OrientationListener(getContext());
        orientationListener.enable();
    }

    @Override
    public final void onTeardown() {
        orientationListener.disable();
    }

    @Override
    public final void release() {
        super.release();
        orientationListener.disable();
    }

    private final class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public final void onOrientationChanged(int i) {
            int newRotation = getCurrentRotation();
            if (rotation != newRotation) {
                getRenderer().activate();
                startPlayback(true);
                rotation = newRotation;
            }
        }
    }

    private int getCurrentRotation() {
        return getRenderer().getActivity().getWindowManager().getDefaultDisplay().getRotation();
    }
}
