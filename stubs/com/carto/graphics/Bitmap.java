// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.graphics;

// Holds the Android bitmap it was made from.
public class Bitmap {
    private final android.graphics.Bitmap androidBitmap;

    public Bitmap(android.graphics.Bitmap androidBitmap) { this.androidBitmap = androidBitmap; }

    public android.graphics.Bitmap getAndroidBitmap() { return androidBitmap; }
}
