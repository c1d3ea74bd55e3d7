package app.spotlight;

/**
 * Told when one spotlight step of a tour is shown and when it is left.
 */
public interface SpotlightListener<T extends SpotlightTarget> {
    /**
     * Called after the step's view is added, before its animation starts.
     */
    void onStarted(T target);

    /**
     * Called after the step's view is removed.
     */
    void onEnded(T target);
}
