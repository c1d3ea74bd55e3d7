/*
 * Backs AnimatorCompat with the platform ValueAnimator. Configuration, start and cancel are
 * forwarded directly, and the backend listener interfaces are wrapped in ValueAnimator listeners.
 * getValue reads the animated value as an Integer, so callers must use setIntValues rather than
 * setFloatValues before reading it.
 */
package app.bottomsheet.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class ValueAnimatorImpl extends AnimatorCompat.AnimatorImpl {
    public final ValueAnimator animator = new ValueAnimator();

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }


    @Override
    public float getAnimatedFraction() {
        return animator.getAnimatedFraction();
    }

    @Override
    public int getValue() {
        // The cast throws ClassCastException if the animator was last given float values.
        return (Integer) animator.getAnimatedValue();
    }

    @Override
    public long getDuration() {
        return animator.getDuration();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }


    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void setUpdateListener(final AnimatorUpdateListener listener) {
        // Each call adds a listener instead of replacing one, so earlier callbacks from repeated
        // setEndCallback calls stay active.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                listener.onAnimationUpdate();
            }
        });
    }

    @Override
    public void setStateListener(final AnimatorStateListener listener) {
        // Listeners accumulate here as well. AnimatorListenerAdapter supplies the no-op repeat
        // callback.
        this.animator.addListener(new AnimatorListenerAdapter() {

            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }


            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }


            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }
        });
    }


    @Override
    public void setIntValues(int from, int to) {
        animator.setIntValues(new int[]{from, to});
    }


    @Override
    public void setFloatValues(float from, float to) {
        animator.setFloatValues(new float[]{from, to});
    }


    @Override
    public void setDuration(int duration) {
        animator.setDuration(duration);
    }


    @Override
    public void cancel() {
        animator.cancel();
    }
}
