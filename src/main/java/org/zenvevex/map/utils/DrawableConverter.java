package org.zenvevex.map.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns a drawable (icon, vector or shape) into an Android bitmap, e.g. for map marker styles.
 */
public final class DrawableConverter {

    private DrawableConverter() {
    }

    /**
     * A bitmap drawable hands back its own bitmap; any other drawable is drawn at its intrinsic
     * size (1x1 when it has none) onto a new ARGB_8888 bitmap. A null drawable gives null.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        // Hands back the drawable's own bitmap, not a copy; callers must not recycle or change it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Colour and shape drawables may report -1; createBitmap rejects sizes below 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps these new bounds after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
