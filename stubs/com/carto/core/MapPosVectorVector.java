// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

public class MapPosVectorVector {
    private final List<MapPosVector> items = new ArrayList<>();

    /**
     * This stub only adds. The Carto class also offers size and get, which this stub lacks, so the
     * held items cannot be read back.
     */
    public synchronized void add(MapPosVector x) { items.add(x); }
}
