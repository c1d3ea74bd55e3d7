// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.components;

import com.carto.layers.Layer;
import com.carto.layers.LayerVector;

import java.util.ArrayList;
import java.util.List;

// Layer stack of a map view, bottom first.
public class Layers {
    private final List<Layer> layers = new ArrayList<>();
    private final Runnable onChange;

    public Layers(Runnable onChange) { this.onChange = onChange; }

    public synchronized int count() { return layers.size(); }

    public synchronized Layer get(int index) { return layers.get(index); }

    public void add(Layer layer) {
        synchronized (this) { layers.add(layer); }
        changed();
    }

    public void insert(int index, Layer layer) {
        synchronized (this) { layers.add(Math.max(0, Math.min(index, layers.size())), layer); }
        changed();
    }

    public boolean remove(Layer layer) {
        boolean removed;
        synchronized (this) { removed = layers.remove(layer); }
        changed();
        return removed;
    }

    public synchronized LayerVector getAll() {
        LayerVector v = new LayerVector();
        for (Layer l : layers) v.add(l);
        return v;
    }

    // Releases the native peer in the real SDK; nothing to release here.
    public void delete() { }

    private void changed() { if (onChange != null) onChange.run(); }
}
