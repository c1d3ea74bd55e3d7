package app.map2;

import java.util.List;

/**
 * A bus station with the live times of its lines (MapApi.getStation).
 */
public class BusStation {
    public String name;
    public String code;
    /**
     * Live times, one entry per line serving this station.
     */
    public List<BusInfo> busList;
}
