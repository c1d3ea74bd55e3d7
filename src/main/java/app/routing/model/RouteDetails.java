/*
 * Collects the parsed result of one routing request. It holds the route type fixed at
 * construction, distance and summary strings, a duration, a list of RouteStep lists, optional
 * price lists and a free tag. RoutingHelper.parseRouteResponse turns any result whose error flag
 * is set into null. A parser can therefore signal failure here without throwing.
 */
package app.routing.model;

import java.util.Arrays;
import java.util.List;

import app.routing.RouteStep;

public class RouteDetails {

    /**
     * Final, so the type cannot change after construction.
     */
    public final RouteType routingType;
    public int duration;
    public Object tag;
    public String[] distances;
    public String[] summaries;
    /**
     * Each inner list holds RouteStep objects such as RouteInfo. It is null until
     * setRouteInstructions is called.
     */
    public List<List<RouteStep>> routeInstructions;
    public boolean error = false;
    public boolean navigator = false;
    /**
     * Null until setPrices is called, so callers must check it before use.
     */
    public List<List<String[]>> prices = null;

    public RouteDetails(RouteType routingType) {
        this.routingType = routingType;
    }

    public void setDistances(String[] distances) {
        this.distances = distances;
    }


    public void setSummaries(String[] summaries) {
        this.summaries = summaries;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public RouteType getRoutingType() {
        return routingType;
    }


    public Object getTag() {
        return tag;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isNavigator() {
        return navigator;
    }

    public void setNavigator(boolean navigator) {
        this.navigator = navigator;
    }

    public List<List<String[]>> getPrices() {
        return prices;
    }

    public void setPrices(List<List<String[]>> prices) {
        this.prices = prices;
    }


    public List<List<RouteStep>> getRouteInstructions() {
        return routeInstructions;
    }

    public void setRouteInstructions(List<List<RouteStep>> routeInstructions) {
        this.routeInstructions = routeInstructions;
    }

    @Override
    public String toString() {
        return "RouteDetails{" +
                "distance=" + Arrays.toString(distances) +
                ", duration=" + duration +
                ", summery=" + Arrays.toString(summaries) +
                ", routingType=" + routingType +
                ", routeInstructions=" + routeInstructions +
                ", error=" + error +
                ", navigator=" + navigator +
                ", prices=" + prices +
                ", tag=" + tag +
                '}';
    }

    public enum RouteType {
        Car, Bus, Bicycle, Taxi, Hybrid
    }
}
