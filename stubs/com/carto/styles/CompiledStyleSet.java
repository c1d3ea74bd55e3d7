// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.utils.ZippedAssetPackage;

public class CompiledStyleSet {
    private final ZippedAssetPackage assetPackage;

    public CompiledStyleSet(ZippedAssetPackage assetPackage) { this.assetPackage = assetPackage; }
}
