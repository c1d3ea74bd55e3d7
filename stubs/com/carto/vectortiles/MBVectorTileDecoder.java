// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectortiles;

import com.carto.styles.CompiledStyleSet;

import java.util.HashMap;
import java.util.Map;

public class MBVectorTileDecoder {
    private final CompiledStyleSet styleSet;
    private final Map<String, String> styleParameters = new HashMap<>();

    public MBVectorTileDecoder(CompiledStyleSet styleSet) { this.styleSet = styleSet; }

    /**
     * Always true here; the SDK gives false for a parameter its style lacks.
     */
    public synchronized boolean setStyleParameter(String name, String value) {
        styleParameters.put(name, value);
        return true;
    }
}
