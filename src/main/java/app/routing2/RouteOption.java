/*
 * Groups an ordered array of route legs with a rank and a total cost.
 */
package app.routing2;

import java.io.Serializable;

public class RouteOption implements Serializable {
    public RouteLeg segments[];
    public Integer rank;
    public Double totalCost;
}
