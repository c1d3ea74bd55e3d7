package org.zenvevex.map.routing;

/**
 * Stages of the routing screen, in the order they are walked by next and prev.
 */
public enum RoutingStep {
    firstPoint,
    secondPoint,
    readyToDirection,
    Loading,
    showResult;
    public RoutingStep next() {
        int v = this.ordinal();
        // Cycles over all the stages, so Loading then showResult, whose next is firstPoint.
        v = (v + 1) % values().length;
        return values()[v];
    }

    public RoutingStep prev() {
        int v = this.ordinal();
        // Adding the stage count before the modulo keeps the result non-negative, so prev of
        // firstPoint is showResult.
        v = (v - 1 + values().length) % values().length;
        return values()[v];
    }

    public boolean inPointInputStep() {
        // True only for firstPoint and secondPoint, the stages where the user picks points.
        return ordinal() < 2;
    }
}
