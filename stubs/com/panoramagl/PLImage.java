// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

import android.graphics.Bitmap;

/**
 * Holds a bitmap; with isCopy the bitmap is copied, otherwise the given one is kept.
 */
public class PLImage implements PLIImage {

    public Bitmap bitmap;

    public PLImage(Bitmap bitmap) {
        this(bitmap, true);
    }

    public PLImage(Bitmap bitmap, boolean isCopy) {
        this.bitmap = (isCopy && bitmap != null) ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

}
