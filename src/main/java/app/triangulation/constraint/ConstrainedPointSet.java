/*
 * A point set for constrained triangulation. The base class first resets the triangles and hands
 * the points to the context, and then one constraint edge is created per pair of points. Without
 * extra points, the pairs come from constraintIndices, used as indices into points. With extra
 * points, the pairs are consecutive elements of extraPoints instead.
 */
package app.triangulation.constraint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.spatial.triangulation.TriangulationContext;
import app.triangulation.constraint.TriangulationMode;
import app.spatial.triangulation.TriangulationPoint;

public class ConstrainedPointSet extends PointSet
{
    public int[] constraintIndices;

    public ConstrainedPointSet(List<TriangulationPoint> points, int[] constraintIndices)
    {
        super(points);
        this.constraintIndices = constraintIndices;
    }

    public List<TriangulationPoint> extraPoints = null;

    @Override
    public TriangulationMode getMode()
    {
        return TriangulationMode.CONSTRAINED;
    }

    @Override
    public void triangulate(TriangulationContext<?> tcx)
    {
        // The base call runs first, so the triangle list is reset and the points are passed to the
        // context before any edge is created.
        super.triangulate(tcx);

        if( null == extraPoints ) {
            // The loop steps by 2, and entries i and i+1 are one edge's endpoints: {0,1,1,2} gives
            // edges 0–1 and 1–2. With an odd-length array, reading i+1 on the last step throws
            // ArrayIndexOutOfBoundsException.
            for( int i = 0; i < constraintIndices.length; i += 2 ) {
                tcx.createEdge(points.get(constraintIndices[i]), points.get(constraintIndices[i + 1]));
            }
        }
        else {
            HashMap<TriangulationPoint, TriangulationPoint> map = new HashMap<TriangulationPoint, TriangulationPoint>(points.size());
            TriangulationPoint.addToMap(map, points);
            TriangulationPoint.addToMap(map, extraPoints);

            Iterator<TriangulationPoint> iter = extraPoints.iterator();
            while( iter.hasNext() ) {
                // Each pass takes two points. With an odd count, the second next() throws
                // NoSuchElementException.
                tcx.createEdge(iter.next(), iter.next());
            }
        }
    }
}
