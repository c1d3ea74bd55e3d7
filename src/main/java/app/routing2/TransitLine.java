/*
 * Holds a line as getLine builds it, with id arrays and a shape parsed from comma lists.
 */
package app.routing2;

import java.io.Serializable;

public class TransitLine implements Serializable {

    public String lineNumber;
    public String type;
    public String title;
    public String englishTitle;
    public Long[] stationIds;
    public Double cost;
    public Double[][] shape;
    public Integer[] transitIds;
}
