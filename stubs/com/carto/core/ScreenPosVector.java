// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

public class ScreenPosVector {
    private final List<ScreenPos> items = new ArrayList<>();

    public synchronized long size() { return items.size(); }
    public synchronized boolean isEmpty() { return items.isEmpty(); }
    public synchronized void clear() { items.clear(); }
    public synchronized void add(ScreenPos x) { items.add(x); }
    public synchronized ScreenPos get(int i) { return items.get(i); }
}
