// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.utils;

import com.carto.core.BinaryData;

public class ZippedAssetPackage {
    private final BinaryData zipData;

    public ZippedAssetPackage(BinaryData zipData) { this.zipData = zipData; }
}
