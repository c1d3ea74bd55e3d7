package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A small text row of a detail sheet with an icon on its right.
 */
public class BottomSheetLayoutSimpleButtonItem {
    public String text;
    public int rightDrawableResId;
    /**
     * Runs when the row is tapped.
     */
    public Runnable action;

    public BottomSheetLayoutSimpleButtonItem(String text, int rightDrawableResId, Runnable action) {
        this.text = text;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
