package org.zenvevex.neshan.tools;

/** Where a route is navigated: nowhere, in the app, in the external navigator app, in the navigator plugin, or any. */
public enum NavigationMode {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal that is compared or
     * stored.
     */
    none, internal, external, plugin, any
}
