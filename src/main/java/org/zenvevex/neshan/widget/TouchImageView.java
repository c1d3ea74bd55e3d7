package org.zenvevex.neshan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose image fits the view and can be zoomed with two fingers (up to 4x), moved
 * with one finger while zoomed, and fitted again with a double tap.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Relative to the fitted size, not to the image's pixels.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * 1 means fitted; onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view uses setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays between the fitted size and MAX_ZOOM times it.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                // At zoom 3 a pinch factor of 2 is clamped to 4/3, giving zoom 4; at zoom 1 a
                // factor of 0.5 becomes 1.
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are old minus new positions, so they are negated to follow the
                // finger; applyMatrix then pulls the image back into view.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the super constructor, before the matrix exists.
        if (scaleDetector != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width is 0 and fitImage only resets, so the fit is redone once the
        // size is known.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch can also move the image.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, the sheet or list around the view does not take the drag.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Returning true consumes the down event too; otherwise no later events of the gesture
        // arrive.
        return true;
    }

    /**
     * Centers the whole image in the view at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        // A drawable without an intrinsic size, or a view not laid out yet, gets the identity
        // matrix until the next fit.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            matrix.reset();
        } else {
            // CENTER keeps the aspect ratio and shows the whole image, and it also enlarges a
            // small image.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image on screen: a side smaller than the view is centered, a larger one covers
     * the view.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            // In a 1000 px wide view, an 800 px image at left 50 moves by 50 to be centred. A 2000
            // px image at left 100 moves by -100, so no gap shows on the left.
            float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                    : Math.max(getWidth() - rect.right, Math.min(0, -rect.left));
            float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                    : Math.max(getHeight() - rect.bottom, Math.min(0, -rect.top));
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
