// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import com.carto.ui.VectorElementClickInfo;

public class VectorElementEventListener {
    // Return true to consume the click.
    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) { return false; }
}
