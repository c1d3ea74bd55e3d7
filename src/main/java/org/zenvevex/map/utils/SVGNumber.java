/*
 * svgOf only wraps the int. Each call to toDrawable builds a new Drawable that owns two paints,
 * set up once in its initializer and shared by draw, setAlpha and setColorFilter. The disc follows
 * the bounds the drawable is given, while the digits keep one fixed size.
 * DrawableConverter.toBitmap, for example, draws it onto a 32 by 32 bitmap.
 */
package org.zenvevex.map.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A number drawn as a marker: white digits on a dark red disc (the numbered stops of a car route
 * and the steps of its description).
 */
public class SVGNumber {
    /**
     * Both the intrinsic width and height, and the base of the text size: 32 * 0.6 gives 19.2
     * pixel digits whatever the bounds are.
     */
    private static final int SIZE = 32;
    private final int number;

    private SVGNumber(int number) {
        this.number = number;
    }

    public static SVGNumber svgOf(int number) {
        return new SVGNumber(number);
    }

    public Drawable toDrawable() {
        return new Drawable() {
            private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                disc.setColor(0xFF6E0A0A);
                text.setColor(Color.WHITE);
                text.setTextAlign(Paint.Align.CENTER);
                text.setTextSize(SIZE * 0.6f);
            }

            @Override
            public void draw(Canvas canvas) {
                // Half the shorter side keeps the disc inside bounds that are not square; bounds
                // 40 by 32 give r = 16.
                float r = Math.min(getBounds().width(), getBounds().height()) / 2f;
                canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), r, disc);
                // Ascent is negative and descent positive, so subtracting their half-sum centres
                // the glyphs vertically; ascent -18 and descent 5 put the baseline 6.5 below the
                // centre.
                canvas.drawText(String.valueOf(number), getBounds().exactCenterX(),
                        getBounds().exactCenterY() - (text.descent() + text.ascent()) / 2, text);
            }

            @Override
            public int getIntrinsicWidth() {
                return SIZE;
            }

            @Override
            public int getIntrinsicHeight() {
                return SIZE;
            }

            // Both paints get the alpha, so disc and digits fade together.
            @Override
            public void setAlpha(int alpha) {
                disc.setAlpha(alpha);
                text.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                disc.setColorFilter(colorFilter);
                text.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                // The corners outside the disc are never painted, so the drawable reports itself
                // as translucent.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}
