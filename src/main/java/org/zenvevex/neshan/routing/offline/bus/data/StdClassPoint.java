package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stops of a ride section (StdClassFinalNode items) and the stop icon name.
 */
public class StdClassPoint implements Serializable {
    public ArrayList list;
    public String icon;
}
