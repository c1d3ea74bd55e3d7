// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();

    public synchronized long size() { return items.size(); }
    public synchronized boolean isEmpty() { return items.isEmpty(); }
    public synchronized void clear() { items.clear(); }
    public synchronized void add(MapPos x) { items.add(x); }
    public synchronized MapPos get(int i) { return items.get(i); }

    // Releases the native peer in the real SDK; nothing to release here.
    public void delete() { }
}
