package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

/**
 * One section of an offline bus route (walk, bus or metro), serialised with Jackson and read by app.routing.TransitLeg.
 * start/end are either a plain label String or a StdClassFinalNode; path is a StdClassPath2.
 */
public class NodeReturn implements Serializable {
    public StdClassSection section;
    public Object start;
    public Object end;
    public String start_line;
    public String end_line;
    public String line_name;
    public Object path;
    public StdClassPoint point;
    public Integer station_between;
}
