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
        // Cycles over the first four stages only, so readyToDirection then Loading then
        // firstPoint; showResult is never reached this way and its next is secondPoint.
        v = (v + 1) % 4;
        return values()[v];
    }

    public RoutingStep prev() {
        int v = this.ordinal();
        // Adding 4 before the modulo keeps the result non-negative, so prev of firstPoint is
        // Loading.
        v = (v - 1 + 4) % 4;
        return values()[v];
    }

    public boolean inPointInputStep() {
        // True only for firstPoint and secondPoint, the stages where the user picks points.
        return ordinal() < 2;
    }
}
