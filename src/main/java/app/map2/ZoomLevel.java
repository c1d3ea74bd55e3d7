package app.map2;

/**
 * Zoom bands of the event layers: each band gets its own layer, visible from its minimum zoom up
 * to (not including) its maximum zoom. The bands follow each other without gaps.
 */
public enum ZoomLevel {
    /**
     * Each band's max equals the next band's min, so a zoom such as 13 falls in exactly one band
     * (Medium).
     */
    Low(0, 13),
    Medium(13, 16),
    High(16, 25);

    private final int minZoom;
    private final int maxZoom;

    ZoomLevel(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
