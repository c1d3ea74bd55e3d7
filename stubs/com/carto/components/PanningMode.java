// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.components;

public enum PanningMode { PANNING_MODE_FREE, PANNING_MODE_STICKY, PANNING_MODE_STICKY_FINAL }
