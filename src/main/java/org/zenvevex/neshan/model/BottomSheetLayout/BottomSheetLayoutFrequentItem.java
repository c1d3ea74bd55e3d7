package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A frequent action of a detail sheet (call, share, nearby...). Items with a higher weight come
 * first; tag names the action.
 */
public class BottomSheetLayoutFrequentItem {
    public String text;
    public int iconResId;
    public boolean setColorFilter;
    public Runnable action;
    /**
     * Only the relative order matters: a larger weight places the item before smaller ones.
     */
    public int weight;
    public String tag;

    public BottomSheetLayoutFrequentItem(String text, int iconResId, boolean setColorFilter, Runnable action, int weight, String tag) {
        this.text = text;
        this.iconResId = iconResId;
        this.setColorFilter = setColorFilter;
        this.action = action;
        this.weight = weight;
        this.tag = tag;
    }
}
