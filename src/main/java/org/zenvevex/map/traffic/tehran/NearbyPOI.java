package org.zenvevex.map.traffic.tehran;

import org.zenvevex.core.GeoPoint;

/**
 * One place of the nearby table found by a search, with its distance in metres from the point the
 * search was made around (0 until it is set).
 */
public class NearbyPOI {
    private final int id;
    private final GeoPoint point;
    private final String name;
    private final String address;
    private final String type;
    private final String title;
    /**
     * Not final: set after construction by whoever ran the search, and 0 until then, so unset
     * places all sort as nearest.
     */
    private double distance;

    public NearbyPOI(int id, GeoPoint point, String name, String address, String type, String title) {
        this.id = id;
        this.point = point;
        this.name = name;
        this.address = address;
        this.type = type;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Metres from the point the search was made around.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }
}
