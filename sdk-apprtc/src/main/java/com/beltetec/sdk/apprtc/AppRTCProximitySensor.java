package com.beltetec.sdk.apprtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Watches the device's default proximity sensor and tells its owner whether something (the
 * user's ear) is near. The owner reads the state with {@link #sensorReportsNearState()} when the
 * Runnable given to the constructor is run, once for every sensor event.
 */
public class AppRTCProximitySensor implements SensorEventListener {
    private static final String TAG = "AppRTCProximitySensor";

    private final SensorManager sensorManager;
    private final Runnable onSensorStateChange;
    private Sensor proximitySensor;
    private boolean lastStateReportIsNear;

    public AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        onSensorStateChange = sensorStateListener;
    }

    /**
     * Registers for proximity events. Returns false when the device has no proximity sensor or
     * the registration fails; a second call while started does nothing.
     */
    public boolean start() {
        // proximitySensor doubles as the started flag. It is set only after a successful
        // registration, so a failed start leaves it null and start can be tried again.
        if (proximitySensor != null) {
            return true;
        }
        // A context that yields no sensor service is treated the same as a device without a
        // proximity sensor.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            Log.w(TAG, "No proximity sensor on this device");
            return false;
        }
        if (!sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            Log.w(TAG, "Could not register for proximity events");
            return false;
        }
        proximitySensor = sensor;
        return true;
    }

    /**
     * Unregisters from proximity events. Safe to call when never started or already stopped.
     */
    public void stop() {
        if (proximitySensor == null) {
            return;
        }
        sensorManager.unregisterListener(this, proximitySensor);
        proximitySensor = null;
    }

    /**
     * The state of the last event: near when the distance was below the sensor's maximum range.
     */
    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive after stop() are ignored, and the range check below needs the
        // registered sensor.
        if (proximitySensor == null || event.values.length == 0) {
            return;
        }
        // With a maximum range of 5, a reading of 0 counts as near and a reading of 5 counts as
        // far.
        lastStateReportIsNear = event.values[0] < proximitySensor.getMaximumRange();
        // This runs on every event, not only when the state flips, so the listener can see the
        // same state twice in a row.
        onSensorStateChange.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.w(TAG, "Proximity sensor values cannot be trusted");
        }
    }
}
