// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import com.carto.datasources.VectorDataSource;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;
    private VectorElementEventListener listener;

    public VectorLayer(VectorDataSource dataSource) { this.dataSource = dataSource; }

    public VectorDataSource getDataSource() { return dataSource; }

    public VectorElementEventListener getVectorElementEventListener() { return listener; }
    public void setVectorElementEventListener(VectorElementEventListener listener) { this.listener = listener; }
}
