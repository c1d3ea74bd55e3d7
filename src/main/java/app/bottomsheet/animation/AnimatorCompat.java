/*
 * Wraps a swappable AnimatorImpl backend behind one object, forwarding every setter, getter, start
 * and cancel to impl unchanged. Listener registration turns the backend's argument-less callbacks
 * into callbacks that receive this AnimatorCompat, so client code can read getValue or
 * getAnimatedFraction from the object it is handed. Backends are picked through AnimatorFactory
 * and implement the abstract AnimatorImpl contract nested here.
 */
package app.bottomsheet.animation;

import android.view.animation.Interpolator;

public class AnimatorCompat {
    /**
     * Backend that receives every call; it is final, so it stays fixed for this wrapper's
     * lifetime.
     */
    public final AnimatorImpl impl;
    public AnimatorCompat(AnimatorImpl impl) {
        this.impl = impl;
    }

    public void setInterpolator(Interpolator interpolator) {
        impl.setInterpolator(interpolator);
    }

    /**
     * The backend calls callback.run with this wrapper on each update tick; a null callback is
     * forwarded as null. A later non-null call replaces the earlier callback with
     * HandlerAnimatorImpl but adds another one with ValueAnimatorImpl.
     */
    public void setEndCallback(final AnimatorCallback callback) {
        if (callback != null) {
            impl.setUpdateListener(new AnimatorImpl.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate() {
                    callback.run(AnimatorCompat.this);
                }
            });
        } else {
            impl.setUpdateListener(null);
        }
    }

    public int getValue() {
        return impl.getValue();
    }

    public long getDuration() {
        return impl.getDuration();
    }

    public boolean isRunning() {
        return impl.isRunning();
    }

    public void start() {
        impl.start();
    }

    /**
     * Adapts the backend's start, end and cancel state events in the same way, passing this
     * wrapper to the listener.
     */
    public void setListener(final AnimatorListener listener) {
        if (listener != null) {
            this.impl.setStateListener(new AnimatorImpl.AnimatorStateListener() {
                @Override
                public void onAnimationCancel() {
                    listener.onAnimationCancel(AnimatorCompat.this);
                }

                @Override
                public void onAnimationStart() {
                    listener.onAnimationStart(AnimatorCompat.this);
                }

                @Override
                public void onAnimationEnd() {
                    listener.onAnimationEnd(AnimatorCompat.this);
                }
            });
        } else {
            this.impl.setStateListener(null);
        }
    }

    public float getAnimatedFraction() {
        return impl.getAnimatedFraction();
    }

    public void setIntValues(int from, int to) {
        impl.setIntValues(from, to);
    }

    public void setFloatValues(float from, float to) {
        impl.setFloatValues(from, to);
    }

    public void setDuration(int duration) {
        impl.setDuration(duration);
    }

    public void cancel() {
        impl.cancel();
    }

    /**
     * Despite the setter's name, this runs on every update tick and not only when the animation
     * ends.
     */
    public interface AnimatorCallback {
        void run(AnimatorCompat animatorCompat);
    }

    public interface AnimatorListener {

        void onAnimationStart(AnimatorCompat animatorCompat);

        void onAnimationEnd(AnimatorCompat animatorCompat);

        void onAnimationCancel(AnimatorCompat animatorCompat);

    }

    /**
     * Supplies an empty onAnimationStart so subclasses implement only onAnimationEnd and
     * onAnimationCancel. It stays abstract because those two are left to subclasses.
     */
    public abstract static class EmptyAnimatorListener implements AnimatorListener {
        @Override
        public void onAnimationStart(AnimatorCompat animator) {
        }
    }

    public interface AnimatorFactory {
        AnimatorCompat create();
    }


    /**
     * Backend contract: getValue reports the current int between the values given to setIntValues,
     * getAnimatedFraction reports the interpolated progress, and the state listener receives
     * start, end and cancel events.
     */
    public abstract static class AnimatorImpl {

        public abstract void setInterpolator(Interpolator interpolator);

        public abstract void setStateListener(AnimatorStateListener listener);

        public abstract void setUpdateListener(AnimatorUpdateListener listener);

        public abstract float getAnimatedFraction();

        public abstract int getValue();

        public abstract long getDuration();

        public abstract boolean isRunning();

        public abstract void start();

        public abstract void setIntValues(int from, int to);

        public abstract void setFloatValues(float from, float to);

        public abstract void setDuration(int duration);

        public abstract void cancel();

        public interface AnimatorUpdateListener {
            void onAnimationUpdate();
        }

        public interface AnimatorStateListener {
            void onAnimationCancel();

            void onAnimationStart();

            void onAnimationEnd();
        }

    }
}
