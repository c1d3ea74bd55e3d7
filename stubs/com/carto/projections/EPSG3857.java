// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

// Spherical Mercator on the WGS84 equatorial radius.
public class EPSG3857 extends Projection {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double HALF = Math.PI * EARTH_RADIUS;
    private static final double MAX_LAT = 85.0511287798066;

    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, wgs84.getY()));
        double x = Math.toRadians(wgs84.getX()) * EARTH_RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
        return new MapPos(x, y, wgs84.getZ());
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        double lon = Math.toDegrees(pos.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new MapPos(lon, lat, pos.getZ());
    }

    @Override
    public MapBounds getBounds() { return new MapBounds(new MapPos(-HALF, -HALF), new MapPos(HALF, HALF)); }
}
