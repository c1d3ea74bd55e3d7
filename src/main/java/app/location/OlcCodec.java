package app.location;

import java.util.Locale;

/**
 * Decoder for Open Location Codes (plus codes), the format of the short links GeoParser reads:
 * pairs of base-20 digits for latitude and longitude, then optional grid digits after the '+'.
 */
public class OlcCodec {
    public static final String ALPHABET = "23456789CFGHJMPQRVWX";
    public static final char SEPARATOR = '+';
    public static final char PADDING = '0';
    public static final int PAIR_CODE_LENGTH = 10;
    public static final int GRID_COLUMNS = 4;
    public static final int GRID_ROWS = 5;

    /**
     * The part of a short link after the region prefix. Link suffixes are written in the code
     * alphabet already, so only the case is normalised.
     */
    public static String expandSuffix(String suffix) {
        return suffix.toUpperCase(Locale.US);
    }

    /**
     * The area a full code stands for. Throws IllegalArgumentException on a character outside the
     * code alphabet.
     */
    public static Area decode(String code) {
        // With the separator gone, character positions count from the start of the code. The first
        // padding zero ends the code, and anything after it is ignored.
        String clean = code.toUpperCase(Locale.US).replace(String.valueOf(SEPARATOR), "");
        int padding = clean.indexOf(PADDING);
        if (padding >= 0) {
            clean = clean.substring(0, padding);
        }
        double south = -90;
        double west = -180;
        double resolution = 20;
        // Only the first ten characters are pairs. An odd last character before the grid part is
        // ignored, e.g. with length 7 only three pairs are read.
        int pairs = Math.min(clean.length(), PAIR_CODE_LENGTH) / 2;
        for (int i = 0; i < pairs; i++) {
            // The cell size of each pair in degrees is 20, 1, 0.05, 0.0025 and 0.000125. For
            // example, "6F" gives south -90 + 4*20 = -10 and west -180 + 9*20 = 0.
            if (i > 0) resolution /= 20;
            south += digit(clean.charAt(2 * i)) * resolution;
            west += digit(clean.charAt(2 * i + 1)) * resolution;
        }
        double latSize = resolution;
        double lngSize = resolution;
        // Each grid digit splits the cell into 5 rows by 4 columns. value / 4 is the row and value
        // % 4 the column, so 9 gives row 2, column 1.
        for (int i = PAIR_CODE_LENGTH; i < clean.length(); i++) {
            int value = digit(clean.charAt(i));
            latSize /= GRID_ROWS;
            lngSize /= GRID_COLUMNS;
            south += (value / GRID_COLUMNS) * latSize;
            west += (value % GRID_COLUMNS) * lngSize;
        }
        return new Area(south, west, south + latSize, west + lngSize);
    }

    public static int digit(char c) {
        int value = ALPHABET.indexOf(c);
        if (value < 0) {
            throw new IllegalArgumentException("Not a plus code character: " + c);
        }
        return value;
    }

    public static class Area {
        public final double south, west, north, east;

        public Area(double south, double west, double north, double east) {
            this.south = south;
            this.west = west;
            // Cells in the top row can reach past the pole, so north is cut at 90. east is never
            // cut.
            this.north = Math.min(north, 90);
            this.east = east;
        }

        // The centre of the area
        public double getLatitude() {
            return (south + north) / 2;
        }

        public double getLongitude() {
            return (west + east) / 2;
        }
    }
}
