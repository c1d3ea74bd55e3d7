package org.zenvevex.neshan.model.gson;

/**
 * One row of the what's-new list: a version header, a separator or a change of the given type.
 */
public class WhatsNewSubItem {
    public WhatsNewType type;
    /**
     * Text of the row; what it holds depends on type.
     */
    public String desc;

    public WhatsNewSubItem(WhatsNewType type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
