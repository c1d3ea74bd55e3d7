package org.zenvevex.neshan.model;

/**
 * A voice/text prompt of a route line, given when the distance left on the line (metres) reaches
 * getDistance().
 */
public class Instructions {
    /**
     * Metres left on the line at which the message is due; LineData queues these farthest first.
     */
    private final double distance;
    private final String message;

    public Instructions(double distance, String message) {
        this.distance = distance;
        this.message = message;
    }

    public double getDistance() {
        return distance;
    }

    public String getMessage() {
        return message;
    }
}
