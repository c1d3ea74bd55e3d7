/*
 * A vector tile layer that remembers the style parameters it has passed to its
 * MBVectorTileDecoder. updateStyleParameter forwards a value only when it differs from the one
 * stored, and returns whether it sent anything.
 */
package app.maptiles;

import com.carto.datasources.TileDataSource;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.MBVectorTileDecoder;

import java.util.HashMap;
import java.util.Map;

import app.map.StringUtils;

public class StyledTileLayer extends VectorTileLayer {
    public Map<String, String> styleParams;

    public MBVectorTileDecoder decoder;

    public StyledTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource, decoder);

        this.decoder = decoder;
        styleParams = new HashMap<>();
    }

    public boolean updateStyleParameter(String name, String value) {
        String oldValue = styleParams.get(name);
        // With "day" stored, setting "day" again returns false. A stored value that is empty never
        // counts as equal, so it is always sent again.
        if (StringUtils.isNotEmpty(oldValue) && oldValue.equals(value)) {
            return false;
        }
        decoder.setStyleParameter(name, value);
        styleParams.put(name, value);
        return true;
    }

    public void setStyleName(String assetPath) {
        // No-op.
    }
}
