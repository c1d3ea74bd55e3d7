package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * One answer button of a detail sheet's question row (text, colour resource, action).
 */
public class BottomSheetLayoutChooserItem {
    public String text;
    /**
     * color is a colour resource id, not an ARGB value.
     */
    public int color;
    public Runnable action;

    public BottomSheetLayoutChooserItem(String text, int color, Runnable action) {
        this.text = text;
        this.color = color;
        this.action = action;
    }
}
