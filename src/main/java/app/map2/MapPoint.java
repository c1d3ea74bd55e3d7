package app.map2;

import java.util.List;

/**
 * A point of a realtime layer: WKT geometry in WGS84 and its metadata rows.
 */
public class MapPoint {
    /**
     * WKT lists x before y, so a point reads as longitude then latitude.
     */
    public String geometry;
    public List<DetailItem> metadata;

    public String getGeometry() {
        return geometry;
    }

    public List<DetailItem> getMetadata() {
        return metadata;
    }
}
