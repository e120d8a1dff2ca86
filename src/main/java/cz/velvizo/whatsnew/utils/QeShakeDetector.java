package cz.velvizo.whatsnew.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects shakes from the accelerometer: an acceleration above SHAKE_THRESHOLD_GRAVITY times
 * gravity is a shake, readings within SHAKE_SLOP_TIME_MS of the last shake belong to it, and
 * shakes less than SHAKE_COUNT_RESET_TIME_MS apart are counted together. Times come from the
 * sensor events only.
 */
public class QeShakeDetector {

    public interface OnShakeListener {
        void onShake(int count);
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final long SHAKE_SLOP_TIME_MS = 500;
    private static final long SHAKE_COUNT_RESET_TIME_MS = 3000;
    /**
     * Last shake time before any shake; far enough back that the first shake is neither skipped
     * nor counted with an earlier one, and small enough not to overflow.
     */
    private static final long NO_SHAKE = Long.MIN_VALUE / 2;

    private OnShakeListener fListener;
    private SensorManager fSensorManager;
    private Sensor fAccelerometer;
    private long fShakeTimestamp = NO_SHAKE;
    private int fShakeCount;

    private final SensorEventListener fSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent aEvent) {
            if (fListener == null || aEvent.values == null || aEvent.values.length < 3) {
                return;
            }
            float lX = aEvent.values[0] / SensorManager.GRAVITY_EARTH;
            float lY = aEvent.values[1] / SensorManager.GRAVITY_EARTH;
            float lZ = aEvent.values[2] / SensorManager.GRAVITY_EARTH;
            // At rest the magnitude is 1 g, so only a strong jolt passes the threshold.
            if (Math.sqrt(lX * lX + lY * lY + lZ * lZ) <= SHAKE_THRESHOLD_GRAVITY) {
                return;
            }
            long lNow = aEvent.timestamp / 1000000L;
            if (fShakeTimestamp + SHAKE_SLOP_TIME_MS > lNow) {
                return;
            }
            if (fShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < lNow) {
                fShakeCount = 0;
            }
            fShakeTimestamp = lNow;
            fShakeCount++;
            fListener.onShake(fShakeCount);
        }

        @Override
        public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
        }
    };

    public QeShakeDetector() {
    }

    public void setOnShakeListener(OnShakeListener aListener) {
        fListener = aListener;
    }

    public void init(Context aContext) {
        fSensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
        if (fSensorManager != null) {
            fAccelerometer = fSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * Starts listening; does nothing before init or on a device without an accelerometer.
     */
    public void register() {
        if (fSensorManager == null) {
            return;
        }
        if (fAccelerometer == null) {
            fAccelerometer = fSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (fAccelerometer != null) {
            fSensorManager.registerListener(fSensorListener, fAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void deregister() {
        if (fSensorManager != null) {
            fSensorManager.unregisterListener(fSensorListener);
        }
    }
}
