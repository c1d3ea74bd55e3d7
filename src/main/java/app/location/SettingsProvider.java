/*
 * Turns raw accelerometer readings into idle, moving and shake states and passes each reported
 * state to the one registered listener. onSensorChanged reduces a reading to its total force in g.
 * It counts only readings that cross the threshold from below, keeps that count within a window
 * opened by the first counted jolt, and hands the result to setState, which filters repeats. All
 * counters are public fields shared by these two methods and reset only by them.
 */
package app.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that tells shakes apart: a single jolt above the threshold reports
 * STATE_MOVING, three jolts within a second report STATE_SHAKE, and then it rests for a second.
 */
public class SettingsProvider implements SensorEventListener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_SHAKE = 2;

    // Acceleration beyond gravity, in g, that counts as a jolt
    public static final float SHAKE_THRESHOLD = 2.5f;
    public static final long SHAKE_WINDOW_MS = 1000;
    public static final int SHAKE_COUNT = 3;

    public OnStateChangeListener listener;
    public int state = STATE_IDLE;
    public int joltCount = 0;
    public long firstJoltTime = 0;
    public long lastShakeTime = 0;
    private boolean inJolt = false;

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // The magnitude includes gravity, so a device at rest reads about 1. A reading of {28, 5,
        // 9.8} m/s² gives about 2.86, 0.51 and 1.0 g, a total near 3.07, which is a jolt.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        long now = System.currentTimeMillis();
        boolean wasInJolt = inJolt;
        // This is updated before the cool-down return, so a jolt still in progress when the
        // cool-down ends is not counted as a new one.
        inJolt = gForce > SHAKE_THRESHOLD;

        if (now - lastShakeTime < SHAKE_WINDOW_MS) return;

        if (gForce > SHAKE_THRESHOLD) {
            // Consecutive readings above the threshold form one jolt; only the first of them
            // counts.
            if (wasInJolt) return;
            if (joltCount == 0 || now - firstJoltTime > SHAKE_WINDOW_MS) {
                joltCount = 0;
                firstJoltTime = now;
            }
            joltCount++;
            if (joltCount >= SHAKE_COUNT) {
                joltCount = 0;
                lastShakeTime = now;
                setState(STATE_SHAKE);
            } else {
                setState(STATE_MOVING);
            }
        } else if (now - firstJoltTime > SHAKE_WINDOW_MS) {
            joltCount = 0;
            setState(STATE_IDLE);
        }
    }

    public final void setState(int newState) {
        // A shake is reported every time; the other states only when they change.
        if (newState == state && newState != STATE_SHAKE) return;
        state = newState;
        if (listener != null) {
            listener.onStateChange(newState);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }
}
