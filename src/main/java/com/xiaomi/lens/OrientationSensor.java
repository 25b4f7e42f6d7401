/*
 * Turns accelerometer and magnetic-field readings into one of four rotation codes. The owner calls
 * onResume to register for both sensors and onPause to unregister. Each new reading replaces the
 * stored vector for its sensor, after which pitch and roll are recomputed and mapped to a code
 * from 0 to 3 that getRotation returns.
 */
package com.xiaomi.lens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final Sensor mMagneticFieldSensor;

    /**
     * Zero until each sensor reports; getRotationMatrix fails on a zero vector, so mRotation stays
     * 0 until both sensors have reported.
     */
    float[] mAccelerometerVector = new float[3];
    float[] mMagneticFieldVector = new float[3];

    private int mRotation = 0;

    public OrientationSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void onResume() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the framework may reuse the event and its values array after the
                // callback.
                mAccelerometerVector = sensorEvent.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagneticFieldVector = sensorEvent.values.clone();
                break;
            default:
                return;
        }
        calculateOrientation();
    }

    private void calculateOrientation() {
        float values[] = new float[9];
        float orientations[] = new float[3];
        boolean success = SensorManager.getRotationMatrix(values, null,
                mAccelerometerVector, mMagneticFieldVector);
        if (!success) return;
        // orientations holds azimuth, pitch and roll in radians.
        SensorManager.getOrientation(values, orientations);

        // map pitch and roll to one of four device rotations
        int rotation = 0;
        // Pitch is tested before roll against ±1 radian: pitch -1.2 gives 0, pitch 0.3 with roll
        // 1.5 gives 3, and both within ±1 gives 0.
        if (orientations[1] < -1)
            rotation = 0;
        else if (orientations[1] > 1)
            rotation = 2;
        else if (orientations[2] < -1)
            rotation = 1;
        else if (orientations[2] > 1)
            rotation = 3;
        if (mRotation != rotation) {
            mRotation = rotation;
        }
    }

    public int getRotation() {
        return mRotation;
    }
}
