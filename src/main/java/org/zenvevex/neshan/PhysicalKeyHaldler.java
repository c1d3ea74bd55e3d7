package org.zenvevex.neshan;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Reaches the screen that handles the device keys from anywhere: handlers are registered with it,
 * and OnkeyPress presses a key on it as the device would.
 */
public class PhysicalKeyHaldler {
    private static PhysicalKeyHaldler instance = null;
    private final IPhysicalKeyHandler handler;

    private PhysicalKeyHaldler(IPhysicalKeyHandler handler) {
        this.handler = handler;
    }

    public static void initPhysicalKeyHalndler(IPhysicalKeyHandler handler) {
        // Each call replaces the instance, so only the last registered screen gets the keys.
        instance = new PhysicalKeyHaldler(handler);
    }

    public static PhysicalKeyHaldler getInstance() {
        // null before initPhysicalKeyHalndler and after shutdown.
        return instance;
    }

    public static void shutdown() {
        instance = null;
    }

    public void setOnPhysicalKeyPressed(OnPhysicalKeyPressed handle) {
        handler.setOnPhysicalKeyPressed(handle);
    }

    public boolean removeOnPhysicalKeyPressed(OnPhysicalKeyPressed handle) {
        return handler.removeOnPhysicalKeyPressed(handle);
    }

    public boolean OnkeyPress(int keyCode) {
        // Only an Activity handler can be pressed; any other handler reports the key unused.
        if (handler instanceof Activity)
            return ((Activity) handler).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return false;
    }
}
