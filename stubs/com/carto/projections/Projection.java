// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Projection {
    // WGS84 positions are (longitude, latitude[, height]).
    public abstract MapPos fromWgs84(MapPos wgs84);
    public abstract MapPos toWgs84(MapPos pos);
    public abstract MapBounds getBounds();
}
