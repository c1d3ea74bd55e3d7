/*
 * Lists the kinds a what's-new entry can have, Separator among them.
 */
package org.zenvevex.neshan.model.gson;

public enum  WhatsNewType {
    Main,
    BugFix,
    Optimization,
    NewFeature,
    Separator
}
