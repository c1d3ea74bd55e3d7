// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import java.util.ArrayList;
import java.util.List;

public class LayerVector {
    private final List<Layer> items = new ArrayList<>();

    public synchronized long size() { return items.size(); }
    public synchronized boolean isEmpty() { return items.isEmpty(); }
    public synchronized void clear() { items.clear(); }
    public synchronized void add(Layer x) { items.add(x); }
    public synchronized Layer get(int i) { return items.get(i); }
}
