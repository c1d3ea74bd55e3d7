package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

/**
 * A WGS84 position a walk starts from.
 */
public class StdClassWalk implements Serializable {
    public Double lat;
    public Double lng;
}
