package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shape points of a ride section with their style metadata.
 */
public class StdClassForMetadata implements Serializable {
    public StdClassMetaData metadata;
    public ArrayList<StdClassFinalNode> path;
}
