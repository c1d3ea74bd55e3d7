package org.zenvevex.neshan;

/**
 * The screen that hands its device keys to the registered OnPhysicalKeyPressed handlers.
 */
public interface IPhysicalKeyHandler {
    /**
     * Adds a handler that receives the screen's device keys.
     */
    void setOnPhysicalKeyPressed(OnPhysicalKeyPressed handle);

    boolean removeOnPhysicalKeyPressed(OnPhysicalKeyPressed handle);
}
