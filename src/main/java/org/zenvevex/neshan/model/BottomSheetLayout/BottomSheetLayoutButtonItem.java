package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A full-width button row of a detail sheet. The drawable is drawn at compound index
 * drawableIndex (1 to 3) only when drawableResId is set; resource ids of 0 mean "none".
 */
public class BottomSheetLayoutButtonItem {
    public String text;
    public int drawableResId;
    public int drawableIndex;
    public int drawableColorResId;
    public int backgroundResId;
    public int textColorResId;
    public int gravity;
    public Runnable action;

    /**
     * Five int arguments in a row can be swapped without a compile error, so keep this order at
     * every call.
     */
    public BottomSheetLayoutButtonItem(String text, int drawableResId, int drawableIndex, int drawableColorResId,
                                       int backgroundResId, int textColorResId, int gravity, Runnable action) {
        this.text = text;
        this.drawableResId = drawableResId;
        this.drawableIndex = drawableIndex;
        this.drawableColorResId = drawableColorResId;
        this.backgroundResId = backgroundResId;
        this.textColorResId = textColorResId;
        this.gravity = gravity;
        this.action = action;
    }
}
