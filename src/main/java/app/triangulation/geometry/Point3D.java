/*
 * A TriangulationPoint backed by public x, y and z doubles. z defaults to 0 when only x and y are
 * given.
 */
package app.triangulation.geometry;

import app.spatial.triangulation.TriangulationPoint;

public class Point3D extends TriangulationPoint {
    public double x, y;
    public double z;

    public Point3D(double x, double y) {
        this(x, y, 0.0d);
    }

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public double getX() { return x; }
    @Override
    public double getY() { return y; }
    @Override
    public double getZ() { return z; }

}
