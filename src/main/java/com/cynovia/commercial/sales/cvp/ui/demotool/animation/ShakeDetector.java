/*
 * Turns accelerometer samples into shake callbacks. register attaches the detector to the default
 * accelerometer at the fastest rate. Each onSensorChanged reduces a sample to one flag, whether
 * its acceleration magnitude tops SHAKE_AMP, and appends it to a MotionWindow time queue. When
 * that window spans enough time and about three quarters of its samples are flagged, the window is
 * emptied and the listener fires, so the next shake has to rebuild the window before it can fire
 * again. MotionWindow reuses its queue nodes through a free list kept by SensorEventPool.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake when most accelerometer samples within a short time window
 * exceed the shake amplitude.
 */
public final class ShakeDetector implements SensorEventListener {

    /**
     * Threshold in the accelerometer's units (m/s²). Gravity alone, at about 9.8, stays below it,
     * so the device must actually be moved.
     */
    private static final float SHAKE_AMP = 12.0f;

    private final ShakeListener listener;
    private final MotionWindow window = new MotionWindow();

    private Sensor shakeSensor;
    private SensorManager sensorManager;

    public ShakeDetector(ShakeListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Only the first successful call registers; later calls return true without registering again.
     * Returns false when the device has no accelerometer, and the detector then stays
     * unregistered.
     */
    public final boolean register(SensorManager sensorManager) {
        if (shakeSensor == null) {
            shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (shakeSensor != null) {
                this.sensorManager = sensorManager;
                sensorManager.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        return (shakeSensor != null);
    }

    /**
     * Does nothing unless register succeeded, and clears both fields so register can run again.
     */
    public final void unregister() {
        if (shakeSensor != null) {
            sensorManager.unregisterListener(this, shakeSensor);
            sensorManager = null;
            shakeSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[SensorManager.DATA_X];
        float y = event.values[SensorManager.DATA_Y];
        float z = event.values[SensorManager.DATA_Z];

        // The squared magnitude is compared with the squared threshold (144 here), which avoids a
        // square root.
        float lengthSquared = x * x + y * y + z * z;
        boolean shaking = (lengthSquared > SHAKE_AMP * SHAKE_AMP);

        long timestamp = event.timestamp;
        window.add(timestamp, shaking);

        if (window.isShaking()) {
            // Clearing before the callback makes the next shake need a fresh window of samples.
            window.clear();
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Time-ordered linked queue of samples with a running count of flagged ones, so isShaking
     * needs no scan.
     */
    static final class MotionWindow {

        private static final long MIN_WINDOW_SIZE = 20000000L; // 20ms in ns
        private static final long MAX_WINDOW_SIZE = 100000000L; // 100ms in ns
        private static final int MIN_QUEUE_SIZE = 4;

        private final SensorEventPool pool = new SensorEventPool();

        private int size;
        private int shakeCount;
        private PoolNode head, tail;

        final void add(long timeStamp, boolean shake) {
            // Samples older than 100 ms before the new timestamp are dropped from the head, but
            // never below four samples, so sparse events still leave a window to judge.
            long minTimeStamp = (timeStamp - MAX_WINDOW_SIZE);
            // The difference test, rather than a direct comparison, keeps the ordering right if
            // nanosecond timestamps wrap.
            while ((size >= MIN_QUEUE_SIZE) && (head != null) && ((minTimeStamp - head.timestamp) > 0L)) {
                PoolNode oldHead = head;
                if (oldHead.shaking) {
                    shakeCount--;
                }
                size--;
                head = oldHead.next;
                if (head == null) {
                    tail = null;
                }
                pool.release(oldHead);
            }

            PoolNode node = pool.acquire();
            node.timestamp = timeStamp;
            node.shaking = shake;
            node.next = null;
            if (tail != null) {
                tail.next = node;
            }
            tail = node;
            if (head == null) {
                head = tail;
            }
            size++;
            if (shake) {
                shakeCount++;
            }
        }

        final void clear() {
            while (head != null) {
                PoolNode node = head;
                head = node.next;
                pool.release(node);
            }
            head = tail = null;
            size = 0;
            shakeCount = 0;
        }

        final boolean isShaking() {
            // The window must span at least 20 ms, and shakeCount must reach size/2 + size/4 using
            // integer shifts, about three quarters. For 8 samples that is 4 + 2 = 6 flagged; for 5
            // samples it is 2 + 1 = 3.
            return ((tail != null) && (head != null) && (tail.timestamp - head.timestamp) >= MIN_WINDOW_SIZE) &&
                    shakeCount >= ((size >> 1) + (size >> 2));
        }
    }

    static final class PoolNode {

        long timestamp;
        boolean shaking;
        PoolNode next;
    }

    /**
     * Free list of nodes. acquire pops one, or allocates a new node when the list is empty, and
     * release pushes a node back for reuse.
     */
    static final class SensorEventPool {

        private PoolNode head;

        final PoolNode acquire() {
            PoolNode node = head;
            if (node == null) {
                node = new PoolNode();
            } else {
                head = node.next;
            }
            return node;
        }

        final void release(PoolNode node) {
            node.next = head;
            head = node;
        }
    }

    public interface ShakeListener {

        void onShake();
    }
}
