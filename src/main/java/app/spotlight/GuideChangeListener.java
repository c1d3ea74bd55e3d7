package app.spotlight;

/**
 * Told when a whole spotlight tour (GuideOverlay) starts and ends.
 */
public interface GuideChangeListener {
    /**
     * Called from show once the overlay is attached.
     */
    void onStarted();

    /**
     * Called as the fade-out starts, before removal.
     */
    void onEnded();
}
