/*
 * A MapPos subclass built from raw x and y or from another MapPos's coordinates.
 */
package app.map.geo;

import com.carto.core.MapPos;

@Deprecated
public class LegacyMapPos extends MapPos {

    public LegacyMapPos(double x, double y) {
        super(x, y);
    }

    public LegacyMapPos(MapPos pos) {
        this(pos.getX(), pos.getY());
    }

}
