/*
 * Holds one leg of a route between two stop ids. The line number is kept as text, and the
 * four-argument constructor sets the transport type to "bus".
 */
package app.routing2;

import java.io.Serializable;

public class RouteLeg implements Serializable {

    public String lineNumber;
    public Long startId;
    public Long endId;
    public String transportType;
    public String title;

    public RouteLeg(Long startId, Long endId, String lineNumber, String title) {
        this(startId, endId, lineNumber, title, "bus");
    }

    /**
     * Returns -1 when the text is not a whole int: "12" gives 12, while "12A", an out-of-range
     * value or null all give -1.
     */
    public Integer getIntLineNumber() {
        try {
            return Integer.parseInt(lineNumber);
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    public Long getLongLineNumber() {
        try {
            return Long.parseLong(lineNumber);
        } catch (NumberFormatException ignored) {
        }
        return -1L;
    }

    public RouteLeg(Long startId, Long endId, String lineNumber, String title, String transportType) {

        this.lineNumber = lineNumber;
        this.startId = startId;
        this.endId = endId;
        this.transportType = transportType;
        this.title = title;
    }
}
