/*
 * Smooths the device heading: each orientation-sensor reading is pushed into a five-slot history,
 * and the average from MathUtils.getAverAngle goes to the listener on every event. isRegister
 * guards registerSensor and unregisterSensor, so repeated calls register or remove the listener
 * only once.
 */
package com.xiaomi.lens.poi.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.xiaomi.lens.utils.MathUtils;

public class OrientationSensor {
    private Context context;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private boolean isRegister = false;
    private static final int LEN = 5;
    /**
     * Until five events have arrived, the unfilled slots stay 0 and still count in the average.
     */
    private float[] directions = new float[LEN];

    private float targetDirection;

    private SensorChangeListener sensorChangeListener;

    public OrientationSensor(Context context) {
        this.context = context;
        initSensor();
    }

    private void initSensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void registerSensor() {
        if (!isRegister) {
            isRegister = true;
            sensorManager.registerListener(sensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensor() {
        if (isRegister) {
            isRegister = false;
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    public void setSensorChangeListener(SensorChangeListener listener) {
        sensorChangeListener = listener;
    }

    /**
     * Maps angles of -720 or more into [0, 360); for example -30 gives 690 % 360 = 330.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // keep the last LEN readings and report their average
            for(int i = directions.length - 1; i > 0; i--) {
                directions[i] = directions[i - 1];
            }
            directions[0] = event.values[0];

            targetDirection = MathUtils.getAverAngle(directions);

            if(sensorChangeListener != null){
                sensorChangeListener.onSensorChange(targetDirection);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    public interface SensorChangeListener {
        void onSensorChange(float angle);
    }
}
