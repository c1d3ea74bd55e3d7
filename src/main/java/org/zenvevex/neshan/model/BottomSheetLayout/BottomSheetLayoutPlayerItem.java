package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A detail-sheet row naming a player ("added by:" and the name) with an icon; tapping it runs the
 * action, e.g. opening the player's profile.
 */
public class BottomSheetLayoutPlayerItem {
    public String label;
    public String name;
    public int rightDrawableResId;
    /**
     * Runs when the row is tapped.
     */
    public Runnable action;

    public BottomSheetLayoutPlayerItem(String label, String name, int rightDrawableResId, Runnable action) {
        this.label = label;
        this.name = name;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
