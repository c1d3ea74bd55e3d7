/*
 * Drives an animation on older platforms by re-posting a runnable on the main-thread Handler about
 * every 10 ms. start records the uptime start, fires onAnimationStart and schedules the first
 * tick. Each update divides the elapsed time by the duration, passes the result through the
 * interpolator into fraction, notifies the update listener, and ends the run once the duration has
 * passed. getValue lerps between the two int values by that fraction, and cancel stops the loop.
 */
package app.bottomsheet.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class HandlerAnimatorImpl extends AnimatorCompat.AnimatorImpl {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public AnimatorStateListener stateListener;

    public AnimatorUpdateListener updateListener;

    public final int[] values = new int[2];
    public final float[] floatValues = new float[2];

    public boolean running;
    public long startTime;

    public Interpolator interpolator;

    /**
     * Duration in milliseconds, and the divisor in update; it is 200 unless setDuration changes
     * it.
     */
    public int duration = 200;


    /**
     * Progress from the last tick. start does not reset it, so until the first tick it keeps the
     * previous run's value.
     */
    public float fraction;

    @Override
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }


    @Override
    public float getAnimatedFraction() {
        return fraction;
    }

    @Override
    public int getValue() {
        return InterpolatorUtils.lerp(values[0], values[1], getAnimatedFraction());
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        // A second start while running is ignored, so neither the start time nor the tick chain is
        // duplicated.
        if (running) {
            return;
        }
        // Falls back to AccelerateDecelerateInterpolator when none was set.
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }
        startTime = SystemClock.uptimeMillis();
        running = true;
        if (stateListener != null) {
            stateListener.onAnimationStart();
        }
        HANDLER.postDelayed(updateRunnable, 10L);
    }

    public final Runnable updateRunnable = new Runnable() {
        public void run() {
            HandlerAnimatorImpl.this.update();
        }
    };

    public final void update() {
        if (running) {
            // Raw linear progress: 100 ms elapsed of the default 200 ms gives 0.5. On the last
            // tick it can exceed 1, because ticks arrive roughly every 10 ms rather than exactly
            // at the end.
            float f = ((float) (SystemClock.uptimeMillis() - startTime)) / ((float) duration);
            fraction = interpolator != null ? interpolator.getInterpolation(f) : f;
            if (updateListener != null) {
                updateListener.onAnimationUpdate();
            }

            // The update listener has already seen this tick's fraction before onAnimationEnd
            // fires.
            if (SystemClock.uptimeMillis() >= startTime + ((long) duration)) {
                running = false;
                if (stateListener != null) {
                    stateListener.onAnimationEnd();
                }
            }
        }
        // Rescheduling depends on running, so an end on this tick, or a cancel from inside a
        // listener, stops the loop.
        if (running) {
            HANDLER.postDelayed(this.updateRunnable, 10L);
        }
    }


    @Override
    public void setStateListener(AnimatorStateListener listener) {
        stateListener = listener;
    }


    @Override
    public void setUpdateListener(AnimatorUpdateListener listener) {
        updateListener = listener;
    }


    @Override
    public void setIntValues(int from, int to) {
        values[0] = from;
        values[1] = to;
    }


    @Override
    public void setFloatValues(float from, float to) {
        floatValues[0] = from;
        floatValues[1] = to;
    }


    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }


    @Override
    public void cancel() {
        // Clearing running first also keeps an update that is already in progress from reposting.
        // onAnimationCancel fires even when nothing was running.
        running = false;
        HANDLER.removeCallbacks(this.updateRunnable);
        if (stateListener != null) {
            stateListener.onAnimationCancel();
        }
    }
}
