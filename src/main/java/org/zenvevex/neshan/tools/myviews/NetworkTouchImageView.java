/*
 * Adds pinch-zoom and panning to a network image view through a single image Matrix. The matrix is
 * driven by a ScaleGestureDetector and a touch listener, and both listener objects receive this
 * view. onMeasure fits the drawable into the view at zoom 1 and records its fitted size.
 * showDefaultImage clamps the matrix translation so that the image, at its fitted size times
 * currentZoom, stays inside the view. The touch points, the mode and the zoom fields are shared
 * state for those listeners.
 */
package org.zenvevex.neshan.tools.myviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Drop-In Replacement for NetworkImageView with Pinch & Zoom and Panning Support.
 * Just use this class instead of NetworkImageView in your XML-Files.
 */

public class NetworkTouchImageView extends NetworkImageView {

  /**
   * Size of the drawable in view pixels at zoom 1; the current on-screen size is this times
   * currentZoom.
   */
  protected float scaledWidth;
  protected float scaledHeight;
  int viewWidth;
  int viewHeight;
  Matrix matrix;
  /**
   * A reused scratch array for Matrix.getValues, where index 2 is the X translation and index 5
   * the Y translation.
   */
  float[] matrixValues;
  ScaleGestureDetector scaleDetector;
  Context context;
  int touchMode = 0;
  PointF lastTouch = new PointF();
  int lastWidth;
  int lastHeight;
  PointF startTouch = new PointF();
  /**
   * The zoom bounds; only maxZoom can be changed, through setMaxZoom.
   */
  float minZoom = 1f;
  float maxZoom = 3f;
  float currentZoom = 1f;

  public NetworkTouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initView(context);
  }

  public NetworkTouchImageView(Context context) {
    super(context);
    this.initView(context);
  }

  private void initView(Context context) {
    super.setClickable(true);
    this.context = context;
    this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));

    // Quick scale lets a double-tap followed by a drag zoom the image.
    ScaleGestureDetectorCompat.setQuickScaleEnabled(this.scaleDetector, true);

    this.matrix = new Matrix();
    this.matrixValues = new float[9];
    setImageMatrix(this.matrix);
    // MATRIX scale type is required for setImageMatrix to take effect when the image is drawn.
    setScaleType(ScaleType.MATRIX);

    setOnTouchListener(new TouchListener(this));
  }

  public void setMaxZoom(float zoom) {
    maxZoom = zoom;
  }

  void showDefaultImage() {
    this.matrix.getValues(matrixValues);
    float x = matrixValues[2];
    float y = matrixValues[5];
    float deltaX = computeTranslationDelta(x, viewWidth, scaledWidth * currentZoom);
    float deltaY = computeTranslationDelta(y, viewHeight, scaledHeight * currentZoom);

    if (deltaX != 0 || deltaY != 0) {
      this.matrix.postTranslate(deltaX, deltaY);
    }
  }

  /**
   * Returns how far to move one axis so the image stays in bounds. For example, with a view of 100
   * and an image of 60, the allowed range is 0 to 40, so a translation of 50 gives -10. With an
   * image of 150, the range is -50 to 0, so a translation of -70 gives +20.
   */
  float computeTranslationDelta(float translationXY, float viewXY, float scaledImageXY) {
    float delta = 0;
    float leftOrTop;
    float rightOrBottom;

    if (scaledImageXY <= viewXY) {
      // image fits: keep it inside the view
      leftOrTop = 0;
      rightOrBottom = viewXY - scaledImageXY;
    } else {
      leftOrTop = viewXY - scaledImageXY;
      rightOrBottom = 0;
    }

    if (translationXY < leftOrTop) {
      delta = -translationXY + leftOrTop;
    } else if (translationXY > rightOrBottom) {
      delta = -translationXY + rightOrBottom;
    }
    return delta;
  }

  /**
   * Returns 0 when the image fits along this axis, which blocks panning there, and otherwise
   * returns the offset unchanged.
   */
  float getClampedOffset(float offset, float viewLength, float scaledImageLength) {
    float clamped;

    if (scaledImageLength <= viewLength) {
      clamped = 0;
    } else {
      clamped = offset;
    }
    return clamped;
  }

  @Override
  protected void onMeasure(int widthMeasure, int heightMeasure) {
    super.onMeasure(widthMeasure, heightMeasure);
    viewWidth = MeasureSpec.getSize(widthMeasure);
    viewHeight = MeasureSpec.getSize(heightMeasure);
    //
    // Rescales image when the view size changes
    //
    if (
        (lastHeight != viewWidth || lastHeight != viewHeight) &&
            viewWidth != 0 && viewHeight != 0) {
      lastHeight = viewHeight;
      lastWidth = viewWidth;
      // Refitting happens only when the image is not zoomed, so a resize keeps the user's zoom.
      if (currentZoom == 1) {
        // fit the drawable into the view
        Drawable drawable = getDrawable();

        if (
            drawable != null && drawable.getIntrinsicWidth() != 0 &&
                drawable.getIntrinsicHeight() != 0) {
          int bmWidth = drawable.getIntrinsicWidth();
          int bmHeight = drawable.getIntrinsicHeight();

          // For example, a view of 1000x500 and a bitmap of 200x200 give scales of 5 and 2.5, so
          // the scale is 2.5. The image becomes 500x500 with 250 of X padding and 0 of Y padding,
          // and scaledWidth and scaledHeight are both 500.
          float scaleX = (float) viewWidth / (float) bmWidth;
          float scaleY = (float) viewHeight / (float) bmHeight;
          float scale = Math.min(scaleX, scaleY);
          this.matrix.setScale(scale, scale);

          // Center the image
          float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
          float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
          redundantYSpace /= (float) 2;
          redundantXSpace /= (float) 2;

          this.matrix.postTranslate(redundantXSpace, redundantYSpace);

          this.scaledWidth = viewWidth - 2 * redundantXSpace;
          this.scaledHeight = viewHeight - 2 * redundantYSpace;
          setImageMatrix(this.matrix);
        } else {
          // With no drawable, or one with a zero intrinsic size, the method returns before
          // clamping and leaves the matrix as it was.
          return;
        }
      }

      // Clamps after a fit, or at the current zoom after a resize while zoomed.
      showDefaultImage();
    }
  }
}
