package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

/**
 * Section kind ("walk", "bus" or "metro") and, for walks, the distance in metres.
 */
public class StdClassSection implements Serializable {
    public String type;
    public Double distance;
}
