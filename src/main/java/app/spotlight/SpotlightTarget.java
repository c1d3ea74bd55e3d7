/*
 * Holds the settings of one spotlight target: shape, position, target view, animation duration,
 * interpolator and listener. The constructor sets them all, and the getters read them back.
 */
package app.spotlight;

import android.animation.TimeInterpolator;
import android.graphics.PointF;
import android.view.View;

import app.spotlight.shape.Shape;

public abstract class SpotlightTarget {
    public TimeInterpolator interpolator;
    public Shape shape;
    public PointF position;
    public View view;
    public long duration;
    public SpotlightListener listener;

    public SpotlightTarget(Shape shape, PointF position, View view, long duration, TimeInterpolator interpolator, SpotlightListener listener) {
        this.shape = shape;
        this.position = position;
        this.view = view;
        this.duration = duration;
        this.interpolator = interpolator;
        this.listener = listener;
    }

    public TimeInterpolator getInterpolator() { return this.interpolator; }

    public long getDuration() { return this.duration; }

    public SpotlightListener getListener() { return this.listener; }

    /**
     * The target view may be null; Spotlight's positioning uses its height as the offset when
     * placing the panel below the target.
     */
    public View getTargetView() { return this.view; }

    public PointF getPosition() { return this.position; }

    public Shape getShape() { return this.shape; }
}
