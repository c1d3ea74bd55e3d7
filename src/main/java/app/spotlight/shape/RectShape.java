/*
 * Cuts a rounded-rectangle hole centred on the point that grows with progress; the corner radius
 * stays fixed.
 */
package app.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A rounded rectangle of the given size; radius is the corner radius.
 */
public class RectShape implements Shape {
    public final int height;
    public final int width;
    public final float radius;

    public RectShape(int height, int width, float radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, PointF point, float value, Paint paint) {
        // Example: width 200 and height 80 at progress 0.5 give half sizes 50 and 20, so the
        // rectangle is 100 by 40 around the point.
        float halfWidth = value * width / 2f;
        float halfHeight = value * height / 2f;
        RectF rect = new RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
