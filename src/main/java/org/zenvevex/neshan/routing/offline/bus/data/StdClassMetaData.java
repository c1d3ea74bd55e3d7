package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

/**
 * Style of a drawn line (strokeColor, colour index in the rotation) and an id unique in one result set.
 */
public class StdClassMetaData implements Serializable {
    public String strokeColor;
    public Integer colorIndex;
    public Integer id;
}
