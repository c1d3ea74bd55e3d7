// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import java.util.ArrayList;
import java.util.List;

public class VectorElementVector {
    private final List<VectorElement> items = new ArrayList<>();

    public synchronized long size() { return items.size(); }
    public synchronized boolean isEmpty() { return items.isEmpty(); }
    public synchronized void clear() { items.clear(); }
    public synchronized void add(VectorElement x) { items.add(x); }
    public synchronized VectorElement get(int i) { return items.get(i); }
}
