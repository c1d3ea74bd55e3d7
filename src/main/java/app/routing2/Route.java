/*
 * Holds one serializable route (ids, summary counts, cost and legs), set by a constructor that
 * stores its legs through BusRouter.deepCopy.
 */
package app.routing2;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {

    public Long originId;
    public Long id;

    public Integer transferCount;
    public Integer durationMinutes;
    public Integer walkDistance;
    public Integer stopCount;
    public Double totalCost;

    public ArrayList<RouteLeg> legs;
    /**
     * The constructor does not set distance and type, so they stay null until assigned.
     */
    public Double distance;
    public Integer type;

    public Route(Long originId, Long id, Integer transferCount, Integer durationMinutes, Integer walkDistance, Integer stopCount, Double totalCost, ArrayList<RouteLeg> legs) {
        this.originId = originId;
        this.id = id;
        this.transferCount = transferCount;
        this.durationMinutes = durationMinutes;
        this.walkDistance = walkDistance;
        this.stopCount = stopCount;
        this.totalCost = totalCost;
        // The cast fails with ClassCastException unless deepCopy returns an ArrayList.
        this.legs = (ArrayList<RouteLeg>) BusRouter.deepCopy(legs);
    }
}
