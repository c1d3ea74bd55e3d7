package app.map2;

/**
 * One line's live times at a bus station, as the station service returns them.
 */
public class BusInfo {
    // Line number, matched against the line numbers read from the database
    public String code;
    /**
     * Departure and arrival are kept as the text the service sends.
     */
    public String departure;
    public String arrival;
}
