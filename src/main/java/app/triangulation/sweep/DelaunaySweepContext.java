/*
 * Holds the state of a sweep-line Delaunay triangulation: the advancing front of sweep nodes, two
 * artificial head and tail points, and records for basin and edge-event handling.
 * prepareTriangulation must run first: it bounds the points, places head and tail below them, and
 * sorts the points by y and then x. initTriangulation then seeds one triangle from the lowest
 * point, tail and head, and builds a three-node front. The other methods add and remove front
 * nodes, flood-fill interior triangles, and point front nodes at triangles.
 */
package app.triangulation.sweep;

import java.util.ArrayDeque;
import java.util.Collections;

import app.logging.Logs;
import app.spatial.triangulation.SweepAlgorithm;
import app.spatial.triangulation.Triangulatable;
import app.spatial.triangulation.TriangulationContext;
import app.spatial.triangulation.TriangulationEdge;
import app.spatial.triangulation.TriangulationPoint;
import app.triangulation.geometry.Point3D;
import app.spatial.triangulation.mesh.Triangle;

/**
 * Sweep context for the Delaunay triangulation.
 * The advancing front sweeps from y min to y max.
 */
public class DelaunaySweepContext extends
        TriangulationContext<DelaunayDebugContext> {

    // 扫描线：前进波阵面
    public AdvancingFront front;
    /**
     * These artificial corners lie below and to either side of the point set. prepareTriangulation
     * sets them, and initTriangulation uses them as seed triangle corners.
     */
    public TriangulationPoint headPoint, tailPoint;

    // 盆地信息
    public Basin basin= new Basin();

    public EdgeEvent edgeEvent = new EdgeEvent();
    /**
     * Sorts the points ascending by y, then by x, in prepareTriangulation, so that points.get(0)
     * is the lowest point.
     */
    public PointComparator pointComparator = new PointComparator();

    static {
        Logs.forClass(DelaunaySweepContext.class);
    }

    public DelaunaySweepContext() {
        super();
        // reset is called so that a new context starts with an empty triangles list.
        reset();
    }

    /**
     * Add a node to the AdvancingFront
     */
    public void addNode(SweepNode node) {
        front.addNode(node);
    }

    @Override
    public void reset() {
        super.reset();
        // This empties the inherited triangle list after the base reset. The front is not touched
        // here and is rebuilt only by initTriangulation.
        triangles.clear();
    }

    /**
     * @param t
     *            the interior triangle whose neighbors will be flooded
     */
    public void markNeighbors(Triangle t) {

        // Iterative flood fill
        if (t == null) {
            // A null start triangle leaves everything unmarked.
            return ;
        } else {
            ArrayDeque<Triangle> queue = new ArrayDeque<>();
            queue.addFirst( t );
            // Each triangle is marked before it is queued, so the isInterior check below keeps any
            // triangle from entering the queue twice.
            t.setInterior(true);
            while( !queue.isEmpty() ) {
                // This is breadth-first: triangles are taken from the front of the queue and new
                // ones are appended at the back.
                Triangle tmp = queue.removeFirst();
                debugContext.showPrimaryTriangle( tmp );
                for( int i=0; i<3; i++ ) {
                    // Do not cross constrained edges
                    if( tmp.constrainedEdge[i] ) {
                        // Constrained edges bound the fill. A triangle whose three edges are all
                        // constrained marks only itself.
                        continue;
                    } else if ( tmp.neighbors[i] == null ) {
                        // A missing neighbor is the hull boundary, so there is nothing to cross.
                        continue;
                    } else if( tmp.neighbors[i].isInterior() ) {
                        // Already marked
                        continue;
                    }
                    tmp.neighbors[i].setInterior(true);
                    queue.addLast( tmp.neighbors[i]  );
                }
            }
        }
    }

    public void removeTriangle(Triangle triangle) {
        // The triangle is removed only from the context's list. Neighbor links in other triangles
        // are left unchanged.
        triangles.remove(triangle);
    }

    public void initTriangulation() {
        // This relies on prepareTriangulation: head and tail must be set, and points.get(0) must
        // be the lowest point after the sort.
        Triangle initTriangle = new Triangle(points.get(0), getTailPoint(), getHeadPoint());
        addTriangle(initTriangle);
        SweepNode node1 = new SweepNode(initTriangle.points[1]);
        node1.triangle = initTriangle;
        SweepNode node2 = new SweepNode(initTriangle.points[0]);
        node2.triangle = initTriangle;
        SweepNode node3 = new SweepNode(initTriangle.points[2]);

        // The front is built from its two end nodes, node1 (points[1]) and node3 (points[2]).
        front = new AdvancingFront(node1, node3);
        // Add head和tail之间的一个结点
        addNode(node2);

        // 分别维护 node1 和 node3 的前后结点关系
        front.head.next = node2;
        // The links are set by hand after addNode, so the front reads head, node2, tail in both
        // directions.
        node2.next = front.tail;
        node2.prev = front.head;
        front.tail.prev = node2;
    }

    public void clearTriangles() {
        // Triangles are hidden in the debug view before the list is cleared, while the references
        // are still available.
        debugContext.hideTriangles(triangles);
        triangles.clear();
    }

    public TriangulationPoint getHeadPoint() {
        return headPoint;
    }

    public TriangulationPoint getTailPoint() {
        return tailPoint;
    }

    public SweepNode locateNode(TriangulationPoint point) {
        return front.locateNode(point);
    }

    @Override
    public void prepareTriangulation(Triangulatable t) {
        // The bounds start from points.get(0), so the point list must not be empty once the base
        // call returns.
        super.prepareTriangulation(t);

        double xmax = points.get(0).getX(), xmin = points.get(0).getX();
        double ymax = points.get(0).getY(), ymin = points.get(0).getY();

        // Calculate bounds
        for (TriangulationPoint p : points) {
            if (p.getX() > xmax)
                xmax = p.getX();
            if (p.getX() < xmin)
                xmin = p.getX();
            if (p.getY() > ymax)
                ymax = p.getY();
            if (p.getY() < ymin)
                ymin = p.getY();
        }

        // Seed triangle extends 30% of the point set's width to both left and right,
        // and 30% of its height below the lowest point
        double xMaxLen = (xmax - xmin) * 0.3f;
        // For x in [0,10] and y in [0,20], the margins are about 3 and 6, because 0.3f is a float.
        // That gives head about (13,-6) and tail about (-3,-6). If all points share one y, the
        // margin is 0 and head and tail sit on that line.
        double yMaxLen = (ymax - ymin) * 0.3f;
        Point3D head = new Point3D(xmax + xMaxLen, ymin - yMaxLen);
        Point3D tail = new Point3D(xmin - xMaxLen, ymin - yMaxLen);

        setHeadPoint( head );
        setTailPoint( tail );
        // Sort the points along y-axis
        Collections.sort(points, pointComparator );
    }

    public void setHeadPoint(TriangulationPoint point) {
        this.headPoint = point;
    }

    public void removeNode(SweepNode node) {
        front.removeNode(node);
    }

    public void updateNeighbors(Triangle triangle) {
        for( int i=0; i<3; i++ ) {
            // Edge without neighbor: attach the triangle to the matching front node
            if( null == triangle.neighbors[i] ) {
                // For each edge with no neighbor, the front node is looked up at
                // oppositePoint(points[i]).
                SweepNode sweepNode = front.findNode(triangle.oppositePoint(triangle.points[i]));
                // There may be no sweepNode
                if( null != sweepNode ) {
                    // Points not on the front are skipped, and only nodes that are found get this
                    // triangle.
                    sweepNode.triangle = triangle;
                }
            }
        }
    }

    public void setTailPoint(TriangulationPoint point) {
        this.tailPoint = point;
    }

    @Override
    public TriangulationEdge createEdge(TriangulationPoint p1, TriangulationPoint p2) {
        // ConstrainedPointSet.triangulate calls this for each constraint pair, so with this
        // context every pair becomes a Constraint.
        return new Constraint(p1, p2);
    }

    @Override
    public SweepAlgorithm getAlgorithm() {
        return SweepAlgorithm.DTSweep;
    }

    /**
     * 盆地（凹陷）信息
     */
    public class Basin {
        // 盆地的左边节点
        public SweepNode leftNode;
        // 盆地底部的节点
        public SweepNode bottomNode;
        // 盆地的右边节点
        public SweepNode rightNode;
        // 盆地宽度
        public double width;
        // 左边节点是否更高
        public boolean leftHighest;
    }

    /**
     * 边事件
     */
    public class EdgeEvent {
        // Constrained edge calling for event
        public Constraint edge;
        public boolean right;
    }
}
