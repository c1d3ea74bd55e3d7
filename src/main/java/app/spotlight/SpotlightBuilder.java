/*
 * Base builder for spotlight targets, with defaults for animation, shape and position. The type
 * parameter T is the concrete builder, so each setter can return it for chaining, and each setter
 * calls build after storing its value.
 */
package app.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;

import app.spotlight.shape.CircleShape;
import app.spotlight.shape.Shape;

public abstract class SpotlightBuilder<T extends SpotlightBuilder<T, S>, S extends SpotlightTarget> {

    /**
     * The activity is held weakly, so getActivity returns null once it has been collected.
     */
    public WeakReference<Activity> activityRef;
    public static final PointF ORIGIN = new PointF(0f, 0f);
    public static final TimeInterpolator DEFAULT_INTERPOLATOR = new DecelerateInterpolator(2f);
    public static final Shape DEFAULT_SHAPE = new CircleShape(100f);
    public TimeInterpolator interpolator;
    public PointF position = ORIGIN;
    public Shape shape = DEFAULT_SHAPE;
    public SpotlightListener listener;
    /**
     * Defaults to 1000 ms, alongside a decelerate interpolator of factor 2 and a circle of 100.
     */
    public long duration;
    public View targetView;


    public SpotlightBuilder(Activity activity) {
        this.interpolator = DEFAULT_INTERPOLATOR;
        this.duration = 1000L;
        this.listener = null;
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() { return this.activityRef.get(); }

    /**
     * Uses the view's center in window coordinates plus the offsets, with integer halves. Example:
     * a view at (100, 200) sized 50 by 80 centers at (125, 240). The view is also stored as
     * targetView, which positionLayout uses to push the panel below it.
     */
    public T centerOnView(View view, int deltaX, int deltaY) {
        int[] coords = new int[2];
        view.getLocationInWindow(coords);
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int centerX = coords[0] + viewWidth / 2;
        int centerY = coords[1] + viewHeight / 2;

        this.targetView = view;
        setPositionXY(centerX + deltaX, centerY + deltaY);
        // The unchecked cast holds only when T is the subclass itself.
        return (T) this;
    }

    public abstract T build();

    public T setPositionXY(float x, float y) {
        setPosition(new PointF(x, y));
        build();
        return (T) this;
    }

    public T setPosition(PointF pos) {
        this.position = pos;
        build();
        return (T) this;
    }

    /**
     * A null shape is rejected with IllegalArgumentException before anything changes.
     */
    public T setShape(Shape shape) {
        if (shape == null) {
            throw new IllegalArgumentException("Shape cannot be null");
        } else {
            this.shape = shape;
            build();
            return (T) this;
        }
    }

    public T setListener(SpotlightListener<S> listener) {
        this.listener = listener;
        build();
        return (T) this;
    }
}
