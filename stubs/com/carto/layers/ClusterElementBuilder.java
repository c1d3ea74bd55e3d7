// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

// Subclassed by the app only for its constants; no clustering is done here.
public class ClusterElementBuilder {
}
