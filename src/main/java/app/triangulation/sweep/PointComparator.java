/*
 * Comparator for the sweep sort, using raw < and > on doubles. Only identical coordinates return
 * 0, and a NaN on an axis compares as equal on that axis.
 */
package app.triangulation.sweep;

import java.util.Comparator;

import app.spatial.triangulation.TriangulationPoint;

/**
 * Orders points by y, then by x.
 */
public class PointComparator implements Comparator<TriangulationPoint> {

    @Override
    public int compare(TriangulationPoint p1, TriangulationPoint p2) {
        if (p1.getY() < p2.getY()) {
            return -1;
        } else if (p1.getY() > p2.getY()) {
            return 1;
        } else {
            // For (1,5) against (3,5), y ties and 1<3, so the result is -1.
            if (p1.getX() < p2.getX()) {
                return -1;
            } else if (p1.getX() > p2.getX()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
