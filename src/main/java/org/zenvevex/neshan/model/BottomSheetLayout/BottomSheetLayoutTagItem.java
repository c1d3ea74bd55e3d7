package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A coloured tag of a detail sheet (text, colour resource, optional action on tap).
 */
public class BottomSheetLayoutTagItem {
    public String text;
    public int color;
    /**
     * Runs when the tag is tapped.
     */
    public Runnable action;

    public BottomSheetLayoutTagItem(String text, int color, Runnable action) {
        this.text = text;
        this.color = color;
        this.action = action;
    }
}
