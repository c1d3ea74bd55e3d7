/*
 * Keeps its own list of the points to triangulate and the triangles produced for them. triangulate
 * readies an empty triangle list and hands the points to the context, and addTriangle and
 * addTriangles append to that list.
 */
package app.triangulation.constraint;

import java.util.ArrayList;
import java.util.List;

import app.spatial.triangulation.Triangulatable;
import app.spatial.triangulation.TriangulationContext;
import app.spatial.triangulation.TriangulationPoint;
import app.spatial.triangulation.mesh.Triangle;

public class PointSet implements Triangulatable {

    public List<TriangulationPoint> points;
    /**
     * This stays null until the first triangulate call, so triangulate must run before addTriangle
     * or addTriangles.
     */
    public List<Triangle> triangles;

    /**
     * Constructor
     *
     * @param points
     *            the points to triangulate
     */
    public PointSet(List<TriangulationPoint> points) {
        // The points are copied into a new list, so later changes to the caller's list do not
        // affect this set, and the sweep can reorder its own copy.
        this.points = new ArrayList<TriangulationPoint>();
        this.points.addAll(points);
    }

    @Override
    public void addTriangle(Triangle triangle) {
        triangles.add(triangle);
    }

    @Override
    public List<Triangle> getTriangles() {
        return triangles;
    }

    @Override
    public void addTriangles(List<Triangle> list) {
        triangles.addAll(list);
    }

    @Override
    public void triangulate( TriangulationContext<?> tcx) {
        if (triangles == null) {
            // The first call sizes the list's capacity to the point count. Later calls clear and
            // reuse the same list.
            triangles = new ArrayList<Triangle>(points.size());
        } else {
            triangles.clear();
        }

        tcx.addPoints(points);
    }
}
