package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

/**
 * A stop or shape point: WGS84 lat/lng, the stop name as unique_id, and metadata (a StdClassMetaData or a list).
 */
public class StdClassFinalNode implements Serializable {
    public String unique_id;
    public Double lat;
    public Double lng;
    public Object metadata;
}
