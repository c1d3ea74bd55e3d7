package org.zenvevex.neshan;

import org.zenvevex.neshan.tools.NavigationMode;

/**
 * App-wide settings held as mutable static fields.
 */
public class AppConfig {
    // Turn-by-turn navigation runs in the app's own navigator (app.ixlafen.ui.NavigatorFragment).
    public static NavigationMode navigationMode = NavigationMode.internal;
}
