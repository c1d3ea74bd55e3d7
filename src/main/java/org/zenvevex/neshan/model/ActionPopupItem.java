package org.zenvevex.neshan.model;

/**
 * One row of a detail sheet's popup menu; the sheet acts on the row's id.
 */
public class ActionPopupItem {
    public int id;
    public String title;

    public ActionPopupItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * List adapters display toString(), so each row shows its title.
     */
    @Override
    public String toString() {
        return title;
    }
}
