/*
 * Starts the animation when the device is shaken. onPrepare registers a ShakeDetector with the
 * system SensorManager; the first onShake unregisters it, starts playback of every view from its
 * display frame and activates the overlay. onTeardown unregisters too, and it also runs after a
 * shake has already unregistered the detector.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.AttributeSet;

/**
 * An animation that is rendered when the user shakes the device.
 */
public class ShakeAnimationLayer extends AnimationLayer implements ShakeDetector.ShakeListener {

    private ShakeDetector sensorController;

    public ShakeAnimationLayer(Context context) {
        super(context);
    }

    public ShakeAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShakeAnimationLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onPrepare() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        this.sensorController = new ShakeDetector(this);
        sensorController.register(sensorManager);
    }

    @Override
    public final void onTeardown() {
        sensorController.unregister();
    }

    @Override
    public final void onShake() {
        // Unregistering first keeps further shakes during playback from restarting it.
        sensorController.unregister();
        startPlayback(true);
        getRenderer().activate();
    }
}
