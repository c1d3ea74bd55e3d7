package org.zenvevex.neshan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One speed camera of a car route step, read by Jackson from the step's "sp" JSON array.
 * The position is WGS84, like the step's own "l" marker.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedCameraDetails implements Serializable {
    /**
     * A key absent from the JSON leaves its field at 0.
     */
    public double lat;
    public double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
