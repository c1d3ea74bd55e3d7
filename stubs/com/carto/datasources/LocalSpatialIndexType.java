// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

public enum LocalSpatialIndexType { LOCAL_SPATIAL_INDEX_TYPE_NULL, LOCAL_SPATIAL_INDEX_TYPE_KDTREE }
