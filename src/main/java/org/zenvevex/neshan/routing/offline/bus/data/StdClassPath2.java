package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Drawn shape of a ride section; TransitLeg draws the first entry of list.
 */
public class StdClassPath2 implements Serializable {
    public ArrayList<StdClassForMetadata> list;
}
