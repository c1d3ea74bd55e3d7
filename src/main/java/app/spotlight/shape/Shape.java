package app.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * The hole a spotlight cuts into the overlay around its target.
 */
public interface Shape {
    /**
     * Draws the hole centred on point; value (0..1) is the animation progress.
     */
    void draw(Canvas canvas, PointF point, float value, Paint paint);
}
