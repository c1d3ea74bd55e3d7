package org.zenvevex.neshan;

/**
 * A handler of the device keys (back, menu, volume, search); returns true when it used the key.
 */
public interface OnPhysicalKeyPressed {
    /**
     * False leaves the key unhandled.
     */
    boolean onPresserd(int keyID);
}
