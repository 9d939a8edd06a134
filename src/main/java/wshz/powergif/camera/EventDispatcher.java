package wshz.powergif.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class EventDispatcher implements SensorEventListener {
    private static final float MOVE_THRESHOLD = 1.5f;
    private final SensorManager sensorManager;
    private final RecordListener listener;
    private float[] lastValues;

    public EventDispatcher(Context context, RecordListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void register() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
        lastValues = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values.clone();
        float moved = 0;
        for (int i = 0; lastValues != null && i < 3; i++) {
            moved += Math.abs(values[i] - lastValues[i]);
        }
        if (moved > MOVE_THRESHOLD) {
            listener.onDispatchEvent(2, this);
        }
        lastValues = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
