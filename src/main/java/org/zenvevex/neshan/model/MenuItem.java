package org.zenvevex.neshan.model;

/**
 * One row of a simple menu list: a title and an icon resource.
 */
public class MenuItem {
    public String title;
    /**
     * Android resource id of the row's icon, stored as given.
     */
    public int resId;

    public MenuItem(String title, int resId) {
        this.title = title;
        this.resId = resId;
    }
}
