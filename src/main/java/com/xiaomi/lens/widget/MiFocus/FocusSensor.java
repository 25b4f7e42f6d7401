/*
 * Watches the gyroscope and linear-acceleration sensors to decide when the phone comes to rest or
 * starts moving again, and posts PhoneFreeze and PhoneBeginMoving on the default EventBus.
 * registerSensor and unregisterSensor attach and detach both listeners, guarded by
 * mSensorRegistered so repeated calls do nothing. Each listener throttles its own events by
 * timestamp. Strong movement from either sensor resets the shared stable count, while quiet
 * gyroscope samples raise it until a freeze is posted. A freeze arms mNeedSendBeginMove, so at
 * most one begin-moving event follows each freeze.
 */
package com.xiaomi.lens.widget.MiFocus;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class FocusSensor {
    private static final String TAG = "FocusSensor";
    private SensorManager mSensorManager;

    public void registerSensor() {
        Log.i("开启传感器");
        // The flag is set only after both listeners are handed to the manager, so a null manager
        // leaves the sensor marked unregistered.
        if (!mSensorRegistered) {
            if (mSensorManager != null) {
                Log.i("注册传感器回调");
                // Both sensors deliver at the UI rate; each listener's own 0.1 s throttle thins
                // the events further.
                mSensorManager.registerListener(mGyroscopeListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(mLinearAccelerationListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
                mSensorRegistered = true;
            } else {
                Log.e("mSensorManager is null");
            }
        }
    }

    public void unregisterSensor() {
        Log.i("关闭传感器");
        if (mSensorRegistered) {
            // The flag is cleared first; increaseStableCount calls this from inside the gyroscope
            // callback when sensing is no longer wanted, and only registerSensor starts sensing
            // again.
            mSensorRegistered = false;
            if (mSensorManager != null) {
                Log.i("反注册传感器回调");
                mSensorManager.unregisterListener(mGyroscopeListener);
                mSensorManager.unregisterListener(mLinearAccelerationListener);
            }
        }
    }

    /**
     * The manager comes from the application context and is never reassigned; if it is null,
     * registerSensor only logs an error.
     */
    public FocusSensor() {
        mSensorManager = (SensorManager) EyesApplication.getInstance().getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    public void resetStableCount() {
        Log.d("BIBU", "resetStableCount");
        // After zeroing, five new quiet gyroscope samples are needed before the next PhoneFreeze.
        mStableCount = 0;
    }

    /**
     * Used in increaseStableCount().
     * @return whether Gyroscope/LinearAcceleration sensor should be turned on.
     */
    public boolean shouldTurnOnSensor() {
        MiLensModel model = MiLensModel.instance();
        // Sensing is wanted only outside app mode 1 and outside the detail state; otherwise the
        // next quiet gyroscope sample unregisters both listeners.
        return model.getAppMode() != 1 && !model.isDetailState();
    }

    /**
     * Events under 0.1 s after the last processed one are dropped, and a gap over 1 s only
     * re-baselines. Example: last processed at 2.00 s, 2.05 s is dropped, 2.15 s is processed with
     * dT 0.15 s, and 3.50 s is just stored.
     */
    private static final long EVENT_PROCESS_INTERVAL   = 100000000L;    // onSensorChanged中处理间隔(nanoseconds)
    private static final long EVENT_TIME_OUT           = 1000000000L;   // 距离上次记录时间超过此时间(nanoseconds), 则重置EVENT_PROCESS_INTERVAL标记
    private static final double GYROSCOPE_IGNORE_THRESHOLD = 0.05f;     // 角速度忽略阈值(rad/s)
    /**
     * Pi/3 is about 1.047 rad; the accumulated angle wraps back to zero once it passes this.
     */
    private static final double GYROSCOPE_FOCUS_THRESHOLD  = Math.PI / 3L; // 累计转动角度阈值(rad)
    private static final double GYROSCOPE_STABLE_THRESHOLD = 0.9f;      // 角速度稳定阈值(rad/s)
    private static final double GYROSCOPE_MOVING_THRESHOLD = 1.5D;      // 角速度移动阈值(rad/s)
    private static final double ACCELEROMETER_GAP_TOLERANCE  = 0.9f;    // 加速度检测(m/s^2)
    private static final float NS2S                        = 1.0f / 1000000000.0f;

    private static final int MAX_STABLE_COUNT  = 5;

    private boolean mSensorRegistered = false;
    private long mGyroscopeTimeStamp = 0L;
    private int mAngleSpeedIndex = -1;
    private double mAngleTotal = 0.0;
    /**
     * Ring of the last five processed angular speeds, written at mAngleSpeedIndex; starting that
     * index at -1 makes the first write land in slot 0.
     */
    private double[] mAngleSpeed = new double[] { 0.9f, 0.9f, 0.9f, 0.9f, 0.9f };
    /**
     * Shared by both listeners: raised by quiet gyroscope samples and reset by movement from
     * either sensor.
     */
    private int mStableCount = 0;
    /**
     * Starts false, so no PhoneBeginMoving is posted before the first PhoneFreeze; each freeze
     * allows one.
     */
    private boolean mNeedSendBeginMove;

    private long mAccelerometerTimeStamp = 0L;

    private SensorEventListener mLinearAccelerationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long timeDiff = Math.abs(event.timestamp - mAccelerometerTimeStamp);
            if (timeDiff < EVENT_PROCESS_INTERVAL) {
                return;
            }
            // A zero timestamp means no baseline yet; the first event, or one after a gap of more
            // than 1 s, only becomes the new baseline, so a stale interval is never measured.
            if (mAccelerometerTimeStamp == 0L || timeDiff > EVENT_TIME_OUT) {
                mAccelerometerTimeStamp = event.timestamp;
                return;
            }

            // accelerometer
            double acceleration = Math.sqrt(event.values[0] * event.values[0]
                    + event.values[1] * event.values[1]
                    + event.values[2] * event.values[2]);

            mAccelerometerTimeStamp = event.timestamp;
            if (acceleration > ACCELEROMETER_GAP_TOLERANCE) {
                resetStableCount();
                if (mNeedSendBeginMove) {
                    EventBus.getDefault().post(new Events.PhoneBeginMoving());
                    mNeedSendBeginMove  = false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorEventListener mGyroscopeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long timeDiff = Math.abs(event.timestamp - mGyroscopeTimeStamp);
            if (timeDiff < EVENT_PROCESS_INTERVAL) {
                return;
            }
            if (mGyroscopeTimeStamp == 0L || timeDiff > EVENT_TIME_OUT) {
                mGyroscopeTimeStamp = event.timestamp;
                return;
            }

            // Gyroscope
            float dT = (float) (timeDiff) * NS2S;

            // Total angular speed in rad/s: above 1.5 counts as movement and below 0.05 as
            // stillness, while values in between neither raise nor reset the count.
            double angleSpeed = Math.sqrt(event.values[0] * event.values[0] +
                    event.values[1] * event.values[1] + event.values[2] * event.values[2]);

            mGyroscopeTimeStamp = event.timestamp;
            // Check stable.
            if (angleSpeed > GYROSCOPE_MOVING_THRESHOLD) {
                resetStableCount();
                if (mNeedSendBeginMove) {
                    EventBus.getDefault().post(new Events.PhoneBeginMoving());
                    mNeedSendBeginMove = false;
                }
            }

            // Record angle speed and accumulate rotated angle.
            mAngleSpeedIndex = (++mAngleSpeedIndex) % mAngleSpeed.length;
            mAngleSpeed[mAngleSpeedIndex] = angleSpeed;
            if (angleSpeed < GYROSCOPE_IGNORE_THRESHOLD) {
                increaseStableCount();
            } else {
                // For example, 0.5 rad/s over 0.1 s adds 0.05 rad.
                mAngleTotal += angleSpeed * dT;
                if (mAngleTotal > GYROSCOPE_FOCUS_THRESHOLD) {
                    mAngleTotal = 0.0D;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private void increaseStableCount() {
        // This check runs on every quiet sample, so leaving the allowed state stops both sensors
        // the next time the phone is still.
        if (!shouldTurnOnSensor()) {
            unregisterSensor();
        } else {
            mStableCount++;
            // Equality rather than greater-or-equal posts one PhoneFreeze per still spell; counts
            // of 6, 7 and higher stay silent until a reset. Because processed samples are at least
            // 0.1 s apart, the five quiet samples span at least 0.5 s.
            if (mStableCount == MAX_STABLE_COUNT) {
                Log.i("传感器静止, 发送PhoneFreeze通知");
                EventBus.getDefault().post(new Events.PhoneFreeze());
                mNeedSendBeginMove  = true;
            }
        }
    }

}
