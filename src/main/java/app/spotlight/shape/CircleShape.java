/*
 * Cuts a circular hole around the point that grows with progress: radius 40 at progress 0.5 gives
 * a circle of radius 20.
 */
package app.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class CircleShape implements Shape {
    public final float radius;

    public CircleShape(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, PointF point, float value, Paint paint) {
        canvas.drawCircle(point.x, point.y, value * radius, paint);
    }
}
