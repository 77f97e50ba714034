/*
 * Drives the layer's animation from the device's pitch. onPrepare registers one listener for both
 * the accelerometer and the magnetometer. Each event updates the latest reading of its sensor and
 * recomputes orientation from both readings, remapped for the current display rotation. A pitch
 * under ten degrees is a dead zone; outside it, speed grows with the angle and playback runs on
 * every image view. The renderer is activated once per tilt, tracked by active. It is deactivated
 * either in the dead zone when scrubbing, or by AnimationCycleListener once every image has
 * reached a boundary.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;

/**
 * Layer supporting a continuous motion on pitch, ie looking to the sky or ground.
 * Additionally in the case of tilt, device orientation allows for the angle axis to change.
 */
public class TiltAnimationLayer extends AnimationLayer {

    /**
     * Last magnetometer reading, three axes, filled in by SensorListener.
     */
    private float[] geomagneticValues;
    /**
     * Last accelerometer reading, used as the gravity vector for the rotation matrix.
     */
    private float[] gravityValues;
    private SensorListener sensorListener;
    /**
     * True from the first activate of a tilt until the dead zone is entered while scrubbing.
     */
    private boolean active = false;

    public TiltAnimationLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        geomagneticValues = new float[3];
        gravityValues = new float[3];
    }

    public TiltAnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        geomagneticValues = new float[3];
        gravityValues = new float[3];
    }

    public TiltAnimationLayer(Context context) {
        super(context);

        geomagneticValues = new float[3];
        gravityValues = new float[3];
    }

    @Override
    public final void onPrepare() {
        // Ends the renderer's activation once all images reach a boundary.
        setBoundaryListener(new AnimationCycleListener());
        sensorListener = new SensorListener();
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Both sensors share one listener, which tells them apart by sensor type.
        manager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        manager.registerListener(sensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public final void onTeardown() {
        unregisterSensors();
    }

    @Override
    public final void release() {
        super.release();
        unregisterSensors();
    }

    private void unregisterSensors() {
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Removes the listener from every sensor it was registered for.
        manager.unregisterListener(sensorListener);
    }

    private final class SensorListener implements SensorEventListener {

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Each event updates only its own sensor's values while the other array keeps its last
            // reading, so orientation is always computed from the most recent pair.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER: {
                    System.arraycopy(event.values, 0, gravityValues, 0, 3);
                    break;
                }
                case Sensor.TYPE_MAGNETIC_FIELD: {
                    System.arraycopy(event.values, 0, geomagneticValues, 0, 3);
                    break;
                }
            }

            float[] rotate = new float[9];
            float[] orientationMatrix = new float[3];
            // Fills the 3x3 rotation matrix from gravity and the magnetic field; the inclination
            // matrix is not requested.
            SensorManager.getRotationMatrix(rotate, null, gravityValues, geomagneticValues);

            float[] adjustedRotate = new float[9];
            // Orientation is remapped per display rotation so the pitch axis follows how the
            // device is held.
            switch (getRenderer().getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: {
                    adjustedRotate = rotate;
                    break;
                }
                case Surface.ROTATION_180: {
                    SensorManager.remapCoordinateSystem(rotate, SensorManager.AXIS_Y, SensorManager.AXIS_X, adjustedRotate);
                    break;
                }
                case Surface.ROTATION_270: {
                    SensorManager.remapCoordinateSystem(rotate, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, rotate);
                    adjustedRotate = rotate;
                    break;
                }
                case Surface.ROTATION_0:
                default: {
                    SensorManager.remapCoordinateSystem(rotate, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, adjustedRotate);
                    break;
                }
            }
            SensorManager.getOrientation(adjustedRotate, orientationMatrix);

            // getOrientation yields azimuth, pitch and roll in radians; index 1 is the pitch, and
            // its sign gives the direction.
            float angle = orientationMatrix[1];
            boolean forward = false;
            if (angle > 0) {
                forward = true;
            }

            angle = Math.abs(angle);
            // 0.17453294 rad is ten degrees; smaller tilts count as level.
            if (angle < 0.17453294f) {
                if (scrub) {
                    getRenderer().deactivate();
                    stopPlayback();
                    active = false;
                }
                return;
            }

            // Playback advances for a negative pitch, or for either sign when reverse is set.
            if (reverse || !forward) {
                // Clamp speed
                float speed = Math.min(angle / 0.7853982f, 1.0f);
                speed = Math.max(speed, 0.1f);

                for (AnimatedImageView view : imageViews) {
                    // When scrubbing, the pitch sign sets each view's direction and the tilt sets
                    // its speed; otherwise the tilt only starts views that are stopped.
                    if (scrub) {
                        view.setReversed(forward);
                        view.setSpeed(speed);
                    }
                    if (!view.isPlaying()) {
                        view.startPlayback();
                    }
                }
                // Keeps activate to one call per tilt until the dead zone resets active.
                if (!active) {
                    getRenderer().activate();
                    active = true;
                }
            }
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    protected final class AnimationCycleListener implements AnimatedImageView.BoundaryListener {

        private int count;

        @Override
        public final void onBoundary() {
            // deactivate fires only after every image has reached a boundary, then the count
            // restarts. With 3 images, the third boundary ends the cycle.
            count++;
            if (getImageCount() == count) {
                getRenderer().deactivate();
                count = 0;
            }
        }
    }
}
