/*
 * Debug hooks for the sweep. Each show method sends one fixed command name, for a primary or
 * secondary triangle, a working segment or a working node, through the inherited adapter, and
 * initDebug does nothing.
 */
package app.triangulation.sweep;

import app.spatial.triangulation.DebugContext;
import app.spatial.triangulation.mesh.Triangle;

public class DelaunayDebugContext extends DebugContext {

    public void showPrimaryTriangle(Triangle primaryTriangle) {
        this.adapter.send("setPrimaryTriangle");
    }

    public void showSecondaryTriangle(Triangle secondaryTriangle) {
        this.adapter.send("setSecondaryTriangle");
    }

    public void showWorkingSegment(Constraint workingSegment) {
        adapter.send("setWorkingSegment");
    }

    public void showWorkingNode(SweepNode workingNode) {
        adapter.send("setWorkingNode");
    }

    @Override
    public void initDebug() {
    }
}
