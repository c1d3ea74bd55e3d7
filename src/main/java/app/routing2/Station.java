/*
 * Carries a station's names and coordinates as getStation fills them in.
 */
package app.routing2;

import java.io.Serializable;

public class Station implements Serializable {
    public String name;
    public String englishName;
    public Double latitude;
    public Double longitude;
}
