// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.utils;

import com.carto.core.BinaryData;

public class AssetUtils {
    // No asset store is reachable from here: gives null.
    public static BinaryData loadAsset(String path) { return null; }
}
