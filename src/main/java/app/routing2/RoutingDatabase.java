/*
 * Reads routing data from a local embedded H2 database over JDBC and maps rows to Station,
 * TransitLine and StationLine objects or to plain id lists. Every query goes through
 * getConnection, which opens the shared connection lazily and reuses it until it is closed.
 * getLine also keeps an in-memory map keyed by line id, so a line is built only on its first
 * successful load. The comma-list helpers turn CSV columns into arrays, both for line records and
 * for the stored paths that getPaths returns. Every query method except getPaths prints and
 * swallows any exception, returning null, -1, zeros or an empty list instead.
 */
package app.routing2;

import android.content.Context;

import com.fasterxml.jackson.databind.util.LRUMap;

import android.text.TextUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class RoutingDatabase {
    /**
     * Used only to locate the app's data directory, which holds the database files.
     */
    public Context context;

    public RoutingDatabase(Context context) {
        this.context = context;
    }


    /**
     * Shared by every query method and replaced only when it is null or already closed.
     */
    public Connection connection = null;


    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                // A plain file path after "jdbc:h2:" opens an embedded database, so H2 keeps its
                // files under this base name.
                String dbName = context.getApplicationInfo().dataDir + "/plugins/routing";
                connection = DriverManager.getConnection("jdbc:h2:" + dbName, "routing_user", "<db-password>");
            }
        } catch (Exception e) {
            // If opening fails, the method returns whatever was held before, possibly null or a
            // closed connection. A caller's prepareStatement then throws, and that caller's own
            // catch handles it.
            e.printStackTrace();
        }
        return connection;
    }


    /**
     * Returns null when id is null, when no row matches, or when the query fails before a row is
     * read.
     */
    public Station getStation(Long id) {
        Station station = null;

        try {
            if (id != null) {
                PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                        "  SELECT Id, Lat, Lng, Name, English_Name, Transit, Address, Direction " +
                        "  FROM  Station " +
                        "  WHERE Id = ? ");

                preparedStatement.setLong(1, id);

                ResultSet results = preparedStatement.executeQuery();

                if (results.next()) {
                    station = new Station();
                    // Indexes follow the SELECT order: Lat is column 2 and Lng is column 3, and Id
                    // in column 1 is never read.
                    station.latitude = results.getDouble(2);
                    station.longitude = results.getDouble(3);
                    station.name = results.getString(4);
                    station.englishName = results.getString(5);
                    // transit, address and direction are read but not kept
                    results.getInt(6);
                    results.getString(7);
                    results.getString(8);
                }
                preparedStatement.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return station;
    }

    /**
     * Falls back to {0.0, 0.0} for a null id, a missing row or a failed query, so callers cannot
     * tell these apart from a real zero coordinate. A found row gives {Lat, Lng}.
     */
    public Double[] getStationLatLng(Long id) {
        Double[] latLng = new Double[]{0.0, 0.0};

        try {
            if (id != null) {
                PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                        "  SELECT Lat, Lng " +
                        "  FROM  Station " +
                        "  WHERE Id = ? ");

                preparedStatement.setLong(1, id);

                ResultSet results = preparedStatement.executeQuery();

                if (results.next()) {
                    latLng = new Double[]{results.getDouble(1), results.getDouble(2)};
                }
                preparedStatement.close();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return latLng;
    }

    /**
     * Returns -1 if no station of the transit sits on the line with a non-negative row. A null
     * transitId fails while unboxing in setInt, which is caught, so the result is also -1. TOP 1
     * has no ORDER BY, so with several matches the database decides which one comes back.
     */
    public Long findFirstStation(Integer transitId, Long lineId) {
        Long row = -1L;
        try {

            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "  SELECT TOP 1 ts.Station " +
                    "  FROM StationLine sl " +
                    "       INNER JOIN TransitStation ts ON sl.StationId = ts.Station " +
                    "  WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? " +
                    "       AND sl.StationRow >= 0 ");

            preparedStatement.setInt(1, transitId);
            preparedStatement.setLong(2, lineId);

            ResultSet results = preparedStatement.executeQuery();

            if (results.next()) {
                row = results.getLong(1);
            }


            preparedStatement.close();

        } catch (Exception e) {

            e.printStackTrace();
        }


        return row;
    }

    /**
     * Because the WHERE clause fixes Neighbor to neighborId, every element equals neighborId. The
     * list is empty unless that pair is stored, so callers can treat it as an existence check.
     */
    public ArrayList<Long> getNeighborTransits(Integer transitId, Integer neighborId) {
        ArrayList<Long> linettccids = new ArrayList<>();
        try {

            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "   SELECT Neighbor " +
                    " FROM TransitNeighbor " +
                    "  WHERE TransitId = ? " +
                    "       AND Neighbor = ? ");

            preparedStatement.setLong(1, transitId);
            preparedStatement.setInt(2, neighborId);

            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                linettccids.add(results.getLong(1));
            }


            preparedStatement.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return linettccids;
    }

    /**
     * Returns null when the station is not on the line. When several rows match, the first
     * returned row wins.
     */
    public Long getStationRow(long stationId, long lineId) {
        Long row = null;
        try {

            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId = ? " +
                    "       AND Linettccid = ? ");

            preparedStatement.setLong(1, stationId);
            preparedStatement.setLong(2, lineId);

            ResultSet results = preparedStatement.executeQuery();

            if (results.next()) {
                row = results.getLong(1);
            }


            preparedStatement.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return row;
    }

    /**
     * Lists every station of the line that also belongs to the transit, in no set order.
     */
    public ArrayList<Long> getTransitStations(Integer transitId, Long lineId) {
        ArrayList<Long> stations = new ArrayList<>();

        try {
            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "    SELECT sl.StationId " +
                    " FROM StationLine sl " +
                    "       INNER JOIN TransitStation ts on ts.Station = sl.StationId  " +
                    " WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? ");

            preparedStatement.setInt(1, transitId);
            preparedStatement.setLong(2, lineId);
            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                stations.add(results.getLong(1));
            }

            preparedStatement.close();


        } catch (Exception e) {

            e.printStackTrace();
        }


        return stations;
    }

    /**
     * Null or empty input gives an empty array, and "3,5,8" gives [3, 5, 8]. Spaces or non-numeric
     * parts throw NumberFormatException to the caller, because nothing here catches it.
     */
    public Long[] parseLongArray(String str) {
        Long[] result = new Long[]{};
        if (!TextUtils.isEmpty(str)) {
            String[] tempStrings = str.split(",");
            result = new Long[tempStrings.length];
            int index = 0;
            for (String string : tempStrings) {
                result[index++] = Long.parseLong(string);
            }
        }
        return result;
    }

    /**
     * Returns up to one row per station, with no order. The caller cannot tell which row belongs
     * to which station, and passing the same id twice yields a single row.
     */
    public ArrayList<Long> getStationRows(long baseStationId, long stationId, long lineId) {
        ArrayList<Long> rows = new ArrayList<>();
        try {
            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId IN (?, ?) " +
                    "       AND Linettccid = ? ");

            preparedStatement.setLong(1, baseStationId);
            preparedStatement.setLong(2, stationId);
            preparedStatement.setLong(3, lineId);

            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                rows.add(results.getLong(1));
            }


            preparedStatement.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return rows;
    }

    /**
     * INTERSECT keeps each shared MapValue once, so the list holds the distinct line ids that both
     * transits have in TransitLine.
     */
    public ArrayList<Long> getCommonLines(Integer transitA, Integer transitB) {
        ArrayList<Long> linettccids = new ArrayList<>();
        try {

            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "   SELECT MapValue AS Linettccid " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? " +
                    " INTERSECT " +
                    " SELECT MapValue " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? ");

            preparedStatement.setInt(1, transitA);
            preparedStatement.setInt(2, transitB);

            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                linettccids.add(results.getLong(1));
            }


            preparedStatement.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return linettccids;
    }

    /**
     * Bounded by the map to at most 1000 lines, and filled only by getLine.
     */
    public LRUMap<Long, TransitLine> lineCache = new LRUMap<>(0, 1000);

    /**
     * Returns null for a null id, a missing row, or a row whose CSV columns fail to parse.
     */
    public TransitLine getLine(Long lineId) {
        TransitLine line = null;
        if (lineId != null) {
            // A hit returns the same TransitLine instance that was cached, so changes a caller
            // makes to it are seen by later lookups.
            line = lineCache.get(lineId);
            if (line != null) {
                return line;
            }
            try {
                PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                        "  SELECT Id, LineNumber, PathType, Cost, LineType, Lenth, Title, English_Title, TTCCId, StationCSV, TransitCSV, ShapeCSV " +
                        "  FROM Lines l WHERE Id = ? ");

                preparedStatement.setLong(1, lineId);

                ResultSet resultSet = preparedStatement.executeQuery();

                if (resultSet.next()) {
                    // built aside so a parse failure leaves the result null
                    TransitLine loaded = new TransitLine();
                    // Id, PathType, Lenth and TTCCId are read and discarded; only the fields
                    // assigned on loaded reach callers.
                    resultSet.getLong(1);
                    loaded.lineNumber = resultSet.getString(2);
                    resultSet.getString(3);
                    loaded.cost = resultSet.getDouble(4);
                    loaded.type = resultSet.getString(5);
                    resultSet.getInt(6);
                    loaded.title = resultSet.getString(7);
                    loaded.englishTitle = resultSet.getString(8);
                    resultSet.getString(9);

                    String stationCSV = resultSet.getString(10);
                    String transitCSV = resultSet.getString(11);
                    String shapeCSV = resultSet.getString(12);

                    loaded.stationIds = parseLongArray(stationCSV);
                    loaded.transitIds = parseIntArray(transitCSV);
                    loaded.shape = parseShape(shapeCSV);

                    line = loaded;
                    // Only found lines are stored, so an id with no row queries the database again
                    // on every call.
                    lineCache.put(lineId, line);
                }
                preparedStatement.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        return line;
    }


    /**
     * Works like parseLongArray but with int parsing: "4,7" gives [4, 7], and a value beyond the
     * int range throws NumberFormatException.
     */
    public Integer[] parseIntArray(String str) {
        Integer[] result = new Integer[]{};
        if (!TextUtils.isEmpty(str)) {
            String[] tempStrings = str.split(",");
            result = new Integer[tempStrings.length];
            int index = 0;
            for (String string : tempStrings) {
                result[index++] = Integer.parseInt(string);
            }
        }
        return result;
    }

    /**
     * Collects station, line and row for the transit's stations on either line, so a station on
     * both lines appears once per line. A null lineA or lineB fails while unboxing before the
     * query runs, leaving the list empty.
     */
    public ArrayList<StationLine> getStationLines(Integer transitId, Long lineA, Long lineB) {
        ArrayList<StationLine> lines = new ArrayList<>();

        try {
            PreparedStatement preparedStatement = getConnection().prepareStatement("" +
                    "   SELECT sl.StationId, sl.Linettccid, sl.StationRow " +
                    " FROM StationLine sl " +
                    "       INNER JOIN TransitStation ts on ts.Station = sl.StationId  " +
                    " WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid IN (?, ?) ");

            preparedStatement.setInt(1, transitId);
            preparedStatement.setLong(2, lineA);
            preparedStatement.setLong(3, lineB);
            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                StationLine line = new StationLine();
                line.stationId = results.getLong(1);
                line.lineId = results.getLong(2);
                line.stationRow = results.getLong(3);
                lines.add(line);
            }

            preparedStatement.close();


        } catch (Exception e) {

            e.printStackTrace();
        }


        return lines;
    }

    /**
     * Returns up to 4 transit ids, nearest first, measured from the given point to each geom.
     */
    public ArrayList<Integer> findNearestTransits(Double lat, Double lng) {
        ArrayList<Integer> transits = new ArrayList<>();

        try {
            // The point is written longitude first. Locale.ENGLISH keeps a dot as the decimal
            // mark, and %f gives six places: lat 35.7 with lng 51.4 becomes "POINT(51.400000
            // 35.700000)".
            PreparedStatement preparedStatement = getConnection().prepareStatement(String.format(Locale.ENGLISH, "" +
                    "  SELECT TOP 4 Id " +
                    "  FROM Transit " +
                    "  ORDER BY ST_DISTANCE(st_geomfromtext('POINT(%f %f)' , 4326), geom) ", lng, lat));

            ResultSet results = preparedStatement.executeQuery();

            while (results.next()) {
                transits.add(results.getInt(1));
            }
            preparedStatement.close();

        } catch (Exception e) {

            e.printStackTrace();
        }


        return transits;
    }

    /**
     * Each AStar row becomes one node list that starts at firstId and ends at secondId. Only
     * SQLException is caught here, so a null connection or a bad ANS value throws to the caller
     * instead.
     */
    public ArrayList<ArrayList<Integer>> getPaths(Integer firstId, Integer secondId) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<>();
        // Equal ids skip the lookup and give the single path [firstId].
        if (firstId.equals(secondId)) {
            ArrayList<Integer> temp = new ArrayList<>();
            temp.add(firstId);
            result.add(temp);
        } else
            try {
                PreparedStatement preparedStatement = getConnection().prepareStatement(" " +
                        "SELECT ANS " +
                        " FROM AStar " +
                        " WHERE t1 = ? AND t2 = ?");

                preparedStatement.setInt(1, firstId);
                preparedStatement.setInt(2, secondId);


                ResultSet results = preparedStatement.executeQuery();

                while (results.next()) {
                    String temp = results.getString(1);
                    ArrayList<Integer> path = new ArrayList<>(Arrays.asList(parseIntArray(temp)));
                    // ANS holds only the inner nodes, so the endpoints are added around them: ANS
                    // "5,9" with ids 2 and 7 gives [2, 5, 9, 7], and an empty ANS gives [2, 7].
                    path.add(0, firstId);
                    path.add(secondId);
                    result.add(path);
                }

                preparedStatement.close();


            } catch (SQLException e) {

                e.printStackTrace();
            }
        return result;
    }

    // the CSV holds coordinates in consecutive pairs
    public Double[][] parseShape(String arg) {
        ArrayList<Double[]> result = new ArrayList<>();
        if (!TextUtils.isEmpty(arg)) {
            String[] tempStrings = arg.split(",");
            for (int i = 0; i < tempStrings.length; i++) {
                // The i++ inside the brackets takes two values per pass: "51.4,35.7,51.5,35.8"
                // gives [[51.4, 35.7], [51.5, 35.8]]. With an odd count, the last read runs past
                // the array and throws ArrayIndexOutOfBoundsException.
                result.add(new Double[]{Double.parseDouble(tempStrings[i++]), Double.parseDouble(tempStrings[i])});
            }
        }
        return result.toArray(new Double[][]{});
    }
}
