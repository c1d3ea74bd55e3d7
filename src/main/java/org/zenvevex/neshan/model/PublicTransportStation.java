/*
 * Pairs a station id with its kind: bus, metro or none.
 */
package org.zenvevex.neshan.model;

public class PublicTransportStation {
    public enum StationType{
        bus,metro,none
    }
    public int id;
    public StationType type;

    public PublicTransportStation(int id, StationType type) {
        this.id = id;
        this.type = type;
    }
}
