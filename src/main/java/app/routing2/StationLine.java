/*
 * Links a station id to a line id and the station's row on that line; Jackson skips stationId.
 */
package app.routing2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class StationLine implements Serializable {

    @JsonIgnore
    public Long stationId;
    public Long lineId;
    public Long stationRow;
}
