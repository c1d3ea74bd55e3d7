// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): the map's fonts, with
// the fork's registered fonts (registerFont, setDefaultFont).
package org.zenvevex.android.maps.rendertheme.renderinstruction;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public enum FontFamily {
    DEFAULT, iransansz, yekan;

    private static final Map<String, Typeface> FONTS = new HashMap<>();
    private static String defaultFont;

    public static synchronized void registerFont(String name, Typeface typeface) {
        FONTS.put(name, typeface);
    }

    public static synchronized void setDefaultFont(String name) {
        defaultFont = name;
    }

    /** The registered font of this name (DEFAULT: the default font); the system's default when none is registered. */
    public Typeface toTypeface() {
        Typeface typeface;
        synchronized (FontFamily.class) {
            typeface = FONTS.get(this == DEFAULT ? defaultFont : name());
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }
}
