/*
 * Geometry helpers for positions in the MapView projection: the nearest point on a line,
 * great-circle distance, bearings, and simple angle arithmetic. Distance and bearing first convert
 * positions to WGS84 longitude (x) and latitude (y). ValueHolder serves as an out-parameter, so
 * repeated calls to findNearestPointOnLine can keep a running minimum distance.
 */
package app.map;

import android.location.Location;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import org.zenvevex.carto.map.android.view.MapView;

public class GeoUtils {

    /**
     * Mutable box that lets a caller receive a value written by a static method.
     */
    public static class ValueHolder<T> {
        public T value;

        public ValueHolder(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    };

    /**
     * Distance is measured in the same units as the input coordinates. nearestPoints()[1] is the
     * point on lineString, because the geometries are passed as (userPoint, lineString). A result
     * of null means the line is maxDistance or farther away.
     */
    public static MapPos findNearestPointOnLine(MapPos mapPos, LineString lineString, double maxDistance,
                                                ValueHolder<Double> distance) {
        GeometryFactory gf = new GeometryFactory();
        Point userPoint = gf.createPoint(new Coordinate(mapPos.getX(), mapPos.getY()));

        DistanceOp distanceOp = new DistanceOp(userPoint, lineString);
        if (distanceOp.distance() < maxDistance) {
            // Keeps the smaller of the stored and new distance, so the holder must contain a
            // non-null value before the call. For example, a holder at 12.0 and a line at 5.0
            // leave 5.0.
            if (distance != null) distance.setValue(Math.min(distance.getValue(), distanceOp.distance()));
            return new MapPos(distanceOp.nearestPoints()[1].x, distanceOp.nearestPoints()[1].y);
        } else {
            return null;
        }
    }

    /**
     * Haversine arc length in metres on a sphere of radius 6371000 m. For example, two equator
     * points one degree of longitude apart give about 111195 m.
     */
    public static double haversineDistance(MapPos start, MapPos end) {
        MapPos wgsStart = MapView.PROJECTION.toWgs84(start);
        MapPos wgsEnd = MapView.PROJECTION.toWgs84(end);
        double lat1 = wgsStart.getY();
        double lat2 = wgsEnd.getY();
        double lon1 = wgsStart.getX();
        double lon2 = wgsEnd.getX();

        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double angleBased = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371000;
        return Math.sqrt(Math.pow(angleBased, 2) + Math.pow(0.0, 2));
    }

    /**
     * Возвращает угол между начальной точкой и конечной
     *
     * @param mapPosStart начальная координата
     * @param mapPosFinal конечная координата
     * @return угол в градусах
     */
    public static float getBearing(MapPos mapPosStart, MapPos mapPosFinal) {
        if(mapPosStart == null || mapPosFinal == null)
            return 0;
       // Null inputs return 0 above instead of a bearing.
       return getBearingAdjusted(mapPosStart, mapPosFinal, false);
    }

    public static float getBearingAdjusted(MapPos mapPosStart, MapPos mapPosFinal, boolean needAdjustment) {
        MapPos wgsStart = MapView.PROJECTION.toWgs84(mapPosStart);
        MapPos wgsEnd = MapView.PROJECTION.toWgs84(mapPosFinal);

        Location startPoint = new Location("prev");
        startPoint.setLongitude(wgsStart.getX());
        startPoint.setLatitude(wgsStart.getY());
        Location currentPoint = new Location("current");
        currentPoint.setLongitude(wgsEnd.getX());
        currentPoint.setLatitude(wgsEnd.getY());
        // Location.bearingTo gives degrees east of north in the range -180 to 180.
        float bearingTo = startPoint.bearingTo(currentPoint);
        if (needAdjustment) {
            // Only negative bearings are reconsidered. For example, with bearingTo -90 and a
            // reverse bearing of 91, 180 + -90 = 90 is less than 91, so the result becomes 91 -
            // 180 = -89.
            if (bearingTo < 0) {
                // Adjust bearing to 180
                double bearingR = GeoUtils.initialBearing(startPoint, currentPoint);
                float bearingReverse = currentPoint.bearingTo(startPoint);
                if (180 + bearingTo < bearingReverse || 360 + bearingTo == bearingR) {

                    bearingTo = bearingReverse - 180;
                }
            }
        }
        return bearingTo;
    }

    /**
     * Forward azimuth along the great circle. Longitudes stay in degrees until their difference is
     * converted, and atan2 keeps the result between -180 and 180 degrees.
     */
    public static double initialBearing(Location locationFrom, Location locationEnd) {
        double l = locationFrom.getLongitude();
        double f = Math.toRadians(locationFrom.getLatitude());
        double r = locationEnd.getLongitude();
        double p = Math.toRadians(locationEnd.getLatitude());
        double y = Math.toRadians(r - l);
        double x = Math.cos(f) * Math.sin(p) - Math.sin(f) * Math.cos(p) * Math.cos(y);
        double tet = Math.atan2(Math.cos(p) * Math.sin(y), x);
        return Math.toDegrees(tet);
    }

    /**
     * Differences under 30 degrees in size return their absolute value: for example 5 and 20 give
     * 15. Larger negative differences are shifted up by 360, so 10 and 350 give -340 + 360 = 20,
     * while 350 and 10 return 340 unchanged.
     */
    public static float angleDifference(float angle1, float angle2) {
        float angleDif = angle1 - angle2;
        if (Math.abs(angleDif) < 30)
            return Math.abs(angleDif);
        else {
            if (angleDif < 0)
                return angleDif + 360;
            else if (angleDif > 360)
                return angleDif - 360;
            else
                return angleDif;
        }
    }

    /**
     * For inputs above -360 the result lies in [0, 360): -90 gives 270 and 400 gives 40.
     */
    public static float normalizeAngle(float angle) {
        return (angle + 360) % 360;
    }
}
