// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.utils;

// Only keeps the logging switches; the stand-in writes no log.
public class Log {
    private static String tag = "carto-mobile-sdk";
    private static boolean showDebug, showInfo, showWarn = true, showError = true;

    public static void setTag(String t) { tag = t; }
    public static void setShowDebug(boolean b) { showDebug = b; }
    public static void setShowInfo(boolean b) { showInfo = b; }
    public static void setShowWarn(boolean b) { showWarn = b; }
    public static void setShowError(boolean b) { showError = b; }
}
