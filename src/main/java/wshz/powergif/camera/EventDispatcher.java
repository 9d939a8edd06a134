/*
 * Turns accelerometer movement into event 2 for a RecordListener. Each reading is compared with
 * the previous one, and a large enough change triggers the event. register and unregister attach
 * and detach it from the sensor service at the normal rate.
 */
package wshz.powergif.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class EventDispatcher implements SensorEventListener {
    /**
     * Compared with the sum of the absolute changes on the three axes, in m/s².
     */
    private static final float MOVE_THRESHOLD = 1.5f;
    private final SensorManager sensorManager;
    private final RecordListener listener;
    private float[] lastValues;

    public EventDispatcher(Context context, RecordListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void register() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cloned because Android may reuse the event's array, which would change the stored
        // baseline.
        float[] values = event.values.clone();
        // The first reading only sets the baseline. From (0,0,9), a move to (0.5,0,9) sums to 0.5
        // and sends no event, while a move to (4,0,9) sums to 3.5, over 1.5, and sends one.
        if (lastValues != null && Math.abs(values[0] - lastValues[0]) + Math.abs(values[1] - lastValues[1])
                + Math.abs(values[2] - lastValues[2]) > MOVE_THRESHOLD) {
            listener.onDispatchEvent(2, this);
        }
        lastValues = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
