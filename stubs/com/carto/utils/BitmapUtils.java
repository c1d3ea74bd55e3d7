// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.utils;

import com.carto.graphics.Bitmap;

public class BitmapUtils {
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        return bitmap != null ? new Bitmap(bitmap) : null;
    }

    public static android.graphics.Bitmap createAndroidBitmapFromBitmap(Bitmap bitmap) {
        return bitmap != null ? bitmap.getAndroidBitmap() : null;
    }

    // No asset store is reachable from here: gives null.
    public static Bitmap loadBitmapFromAssets(String path) { return null; }
}
