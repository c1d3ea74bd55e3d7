package org.zenvevex.neshan.tools.myviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;

/**
 * An {@link ImageView} that handles downloading images from the network.
 */
public class NetworkOriginalImageView extends ImageView {

  /**
   * The URL of the network image to load
   */
  private String imageUrl;


  /**
   * The default image resource ID, or 0 if none.
   */
  int defaultImageResId;

  /**
   * The error image resource ID, or 0 if none.
   */
  int errorImageResId;

  /**
   * Local copy of the ImageLoader.
   */
  private ImageLoader imageLoader;

  /**
   * Holds the request in flight or the request already completed; a null value means no request is
   * bound and a later layout pass will load the image again.
   */
  private ImageContainer imageContainer;

  public NetworkOriginalImageView(Context context) {
    this(context, null);
  }

  public NetworkOriginalImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NetworkOriginalImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets URL of the image that should be loaded into this view. Note that calling this will
   * immediately either set the cached image (if available) or the default image specified by
   * {@link #setDefaultImageResId(int)} on the view.
   *
   * @param url The URL that should be loaded into this ImageView.
   * @param imageLoader ImageLoader that will be used to make the request.
   */
  public void setImageUrl(String url, ImageLoader imageLoader) {
    imageUrl = url;
    this.imageLoader = imageLoader;
    // The URL has potentially changed. See if we need to load it.
    loadImageIfNecessary(false);
  }

  /**
   * Sets the default image resource ID to be used for this view until the attempt to load it
   * completes.
   */
  public void setDefaultImageResId(int defaultImage) {
    defaultImageResId = defaultImage;
  }

  /**
   * Sets the error image resource ID to be used for this view in the event that the image
   * requested fails to load.
   */
  public void setErrorImageResId(int errorImage) {
    errorImageResId = errorImage;
  }

  /**
   * Loads the image for the view if it isn't already loaded.
   */
  void loadImageIfNecessary(final boolean isInLayoutPass) {
    // if the URL to be loaded in this view is empty, cancel any old requests and clear the
    // currently loaded image.
    if (TextUtils.isEmpty(imageUrl)) {
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        imageContainer = null;
      }
      showDefaultImage();
      return;
    }

    // if there was an old request in this view, check if it needs to be canceled.
    if (imageContainer != null && imageContainer.getRequestUrl() != null) {
      // The same URL is already requested or shown, so layout passes do not restart the download.
      if (imageContainer.getRequestUrl().equals(imageUrl)) {
        // if the request is from the same URL, return.
        return;
      } else {
        // if there is a pre-existing request, cancel it if it's fetching a different URL.
        imageContainer.cancelRequest();
        // The default image is shown while the new URL loads so the stale image is not left on
        // screen.
        showDefaultImage();
      }
    }

    // The image is loaded in its original size.
    int maxWidth = 0;
    // Zero for both limits means the image is decoded at full size, not scaled down to the view.
    int maxHeight = 0;

    // Trigger the download of the URL asynchronously into the image view.
    ImageContainer newContainer =
        imageLoader.get(imageUrl, new ImageLoadListener(this,isInLayoutPass),maxWidth, maxHeight,ImageView.ScaleType.CENTER_INSIDE);

    // update the ImageContainer to be the new bitmap container.
    imageContainer = newContainer;


  }

  private void showDefaultImage() {
    if (defaultImageResId != 0) {
      setImageResource(defaultImageResId);
    } else {
      // no default image specified - so just null the image.
      setImageBitmap(null);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // A layout pass may be the first moment the view can load, so loading is attempted on every
    // layout.
    loadImageIfNecessary(true);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (imageContainer != null) {
      // If the view was bound to an image request, cancel it and clear
      // out the image from the view.
      imageContainer.cancelRequest();
      // The bitmap is cleared together with the container so a reattached view reloads instead of
      // showing an image with no request behind it.
      setImageBitmap(null);
      // also clear out the container so we can reload the image if necessary.
      imageContainer = null;
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }


}
