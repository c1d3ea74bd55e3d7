package app.map2;

import com.google.gson.annotations.SerializedName;

/**
 * One person found by the grave search (Gson, from the "Persons" array of getGraveYard). The
 * place is block-row-plot; "0-0-0" means the place is unknown.
 */
public class Grave {
    @SerializedName("DeadId")
    public int deadId;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("FatherName")
    public String fatherName;
    @SerializedName("DafnDate")
    public String dafnDate;
    @SerializedName("Block")
    public String block;
    @SerializedName("Row")
    public String row;
    @SerializedName("Plot")
    public String plot;
    /**
     * Coordinates arrive as text and must be parsed before use.
     */
    @SerializedName("Lat")
    public String lat;
    @SerializedName("Lng")
    public String lng;

    public int getDeadId() {
        return deadId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** First and last name, as one line. */
    public String getFullName() {
        // Null parts become empty, and trim drops the space left over. For example, first "A" with
        // last null gives "A".
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getDafnDate() {
        return dafnDate;
    }

    public String getBlock() {
        return block;
    }

    public String getRow() {
        return row;
    }

    public String getPlot() {
        return plot;
    }

    /** Block, row and plot joined with "-". */
    public String getDafnPlace() {
        // Parts are joined as they are: block "2", row "5", plot "14" gives "2-5-14", and "0-0-0"
        // marks an unknown place.
        return block + "-" + row + "-" + plot;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
