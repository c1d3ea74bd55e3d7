/*
 * Holds one stored route request: route and type strings, start and end names with their map
 * positions, and a storeId. toJson and fromJson convert it to and from a flat JSON object that
 * splits each MapPos into separate X and Y keys. isSameRoute compares two requests by type and
 * endpoints only.
 */
package app.routing.model;

import com.carto.core.MapPos;

import app.map.MapLayers;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteCache {
    public long storeId;
    public String route;
    public String type;
    public String from;
    public MapPos posFrom;
    public String to;
    public MapPos posTo;

    public RouteCache() {
    }

    /**
     * Does not write storeId. Any exception, including the NullPointerException raised when
     * posFrom or posTo is null, is printed and null is returned instead.
     */
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route", route);
            jsonObject.put("type", type);
            jsonObject.put("from", from);
            jsonObject.put("posFromX", posFrom.getX());
            jsonObject.put("posFromY", posFrom.getY());
            jsonObject.put("to", to);
            jsonObject.put("posToX", posTo.getX());
            jsonObject.put("posToY", posTo.getY());
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "RouteCache{" +
                "storeId=" + storeId +
                ", route='" + route + '\'' +
                ", type='" + type + '\'' +
                ", from='" + from + '\'' +
                ", posFrom=" + posFrom +
                ", to='" + to + '\'' +
                ", posTo=" + posTo +
                '}';
    }

    /**
     * Stores the given references as they are; storeId stays 0.
     */
    public RouteCache(String route, String type, String from, MapPos posFrom, String to, MapPos posTo) {
        this.route = route;
        this.type = type;
        this.from = from;
        this.posFrom = posFrom;
        this.to = to;
        this.posTo = posTo;
    }

    /**
     * Overwrites this instance and returns it. Every key is required, so a missing one makes it
     * return null. Fields assigned before that key keep their new values.
     */
    public RouteCache fromJson(String json) {
        try {
            JSONObject jsoObject = new JSONObject(json);
            route = jsoObject.getString("route");
            type = jsoObject.getString("type");
            from = jsoObject.getString("from");
            to = jsoObject.getString("to");
            posFrom = new MapPos(jsoObject.getDouble("posFromX"), jsoObject.getDouble("posFromY"));
            posTo = new MapPos(jsoObject.getDouble("posToX"), jsoObject.getDouble("posToY"));
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ignores the names, the route string and storeId; MapLayers.samePosition decides whether the
     * endpoints match. type on this instance must be non-null.
     */
    public boolean isSameRoute(RouteCache another) {
        return type.equals(another.type) &&
                MapLayers.samePosition(posFrom, another.posFrom) &&
                MapLayers.samePosition(posTo, another.posTo);
    }

}
