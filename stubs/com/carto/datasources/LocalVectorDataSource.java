// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.List;

public class LocalVectorDataSource extends VectorDataSource {
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) { super(projection); }

    // The index type only speeds up queries in the real SDK.
    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType indexType) { super(projection); }

    public void add(VectorElement element) {
        synchronized (elements) { if (!elements.contains(element)) elements.add(element); }
    }

    public void addAll(VectorElementVector vector) {
        synchronized (elements) {
            for (int i = 0; i < vector.size(); i++) if (!elements.contains(vector.get(i))) elements.add(vector.get(i));
        }
    }

    public boolean remove(VectorElement element) {
        synchronized (elements) { return elements.remove(element); }
    }

    public boolean removeAll(VectorElementVector vector) {
        boolean all = true;
        synchronized (elements) {
            for (int i = 0; i < vector.size(); i++) all &= elements.remove(vector.get(i));
        }
        return all;
    }

    // Older form of clear().
    public void removeAll() { clear(); }

    public void clear() {
        synchronized (elements) { elements.clear(); }
    }

    // A copy, in insertion order.
    public VectorElementVector getAll() {
        VectorElementVector v = new VectorElementVector();
        synchronized (elements) { for (VectorElement e : elements) v.add(e); }
        return v;
    }

    @Override
    public MapBounds getDataExtent() {
        MapBounds b = new MapBounds();
        synchronized (elements) { for (VectorElement e : elements) b.expandToContain(e.getGeometry().getBounds()); }
        return b;
    }
}
