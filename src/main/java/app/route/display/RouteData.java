package app.route.display;

import java.util.List;

/**
 * One route segment as decoded from JSON; the single-letter field names must stay as they are,
 * because they match the keys.
 */
public class RouteData {

    // Gson fills these fields by their names, which are the JSON keys

    // name
    public String c;

    // index
    public int d;

    // way points
    public List<Double[]> a;

    // route points
    public List<Double[]> b;

    public int getIndex() {
        return d;
    }

    public List<Double[]> getRoutePoints() {
        return b;
    }

    public String getName() {
        return c;
    }

    public List<Double[]> getWayPoints() {
        return a;
    }
}
