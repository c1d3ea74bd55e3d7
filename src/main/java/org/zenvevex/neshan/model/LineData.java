/*
 * Turns one Carto route line and its route step into a JTS line string for projections and
 * bearings. Its length in metres is the sum of haversine distances between neighbouring vertices,
 * while the line string's coordinates stay in map units. The name, road type, time and cameras
 * come from the step when it is a CarInstruction. Prompts for the next step, or for arrival when
 * there is none, are queued once at construction, farthest first. linePassed only changes through
 * its setter.
 */
package org.zenvevex.neshan.model;

import android.text.TextUtils;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.map.GeoUtils;
import app.routing.CarInstruction;
import app.routing.RouteStep;
import app.routing.model.RoutingHelper;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * One drivable line of a car route, built from route step {@code id}: its geometry (map units),
 * road name, road type, turn icon, length in metres, travel time in seconds, speed cameras, and the
 * prompts for the manoeuvre at its end (the next step), queued farthest first.
 */
public class LineData {
    // distances before the end of the line (metres) at which the next manoeuvre is announced
    private static final int[] PROMPT_DISTANCES = {1000, 500, 200};
    /**
     * Distance of the last prompt, queued after the farther ones that fit on the line.
     */
    private static final int FINAL_PROMPT_DISTANCE = 40;

    private final int id;
    private final LineString lineString;
    /**
     * Its lengths are in map units, so projected indexes compare with coordinate distances, not
     * with lineDistance.
     */
    private final LengthIndexedLine lengthIndexedLine;
    private final double lineDistance;
    private final int iconResId;
    private final String lineName;
    private final RoutingHelper.RoadType wayType;
    private final int lineTravelDuration;
    private final List<MapPos> speedCamera = new ArrayList<>();
    /**
     * Callers take prompts from the head, so insertion order is announcement order: 1000, 500 and
     * 200 m (those that fit), then 40 m.
     */
    private final Queue<Instructions> instructionsQueue = new LinkedList<>();
    private boolean linePassed = false;

    public LineData(int id, Line line, List<RouteStep> steps, String destination) {
        this.id = id;

        MapPosVector poses = line.getPoses();
        Coordinate[] coordinates = new Coordinate[(int) poses.size()];
        double meters = 0;
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coordinate(poses.get(i).getX(), poses.get(i).getY());
            // A line with a single vertex measures 0 metres.
            if (i > 0)
                meters += GeoUtils.haversineDistance(poses.get(i - 1), poses.get(i));
        }
        lineString = new GeometryFactory().createLineString(coordinates);
        lengthIndexedLine = new LengthIndexedLine(lineString);
        lineDistance = meters;

        // id indexes steps, and the next manoeuvre is taken from id + 1.
        RouteStep step = steps.get(id);
        iconResId = step.getIcon();
        int duration;
        if (step instanceof CarInstruction) {
            CarInstruction instruction = (CarInstruction) step;
            lineName = instruction.getName();
            wayType = toRoadType(instruction.getWayType());
            duration = instruction.getDuration2();
            // A null list means no cameras. Each camera is projected from WGS84 lng/lat so it
            // matches the line's map coordinates.
            if (instruction.getSpeedCameras() != null)
                for (SpeedCameraDetails camera : instruction.getSpeedCameras())
                    speedCamera.add(MapView.PROJECTION.fromWgs84(new MapPos(camera.getLng(), camera.getLat())));
        } else {
            // Non-car steps carry no road name and are treated as unclassified.
            lineName = null;
            wayType = RoutingHelper.RoadType.unclassified;
            duration = step.getDuration();
        }
        // without a time from the server, the line is timed at its road's speed limit
        if (duration <= 0)
            duration = (int) Math.round(lineDistance / (wayType.getSpeedLimit() / 3.6));
        // The speed limit divided by 3.6 is read as metres per second. With a limit of 60, a 1800
        // m line gets round(1800 / 16.67) = 108 seconds.
        lineTravelDuration = duration;

        // The last line has no next step, so it gets arrival prompts built with the destination.
        buildInstructions(id + 1 < steps.size() ? steps.get(id + 1) : null, destination);
    }

    private void buildInstructions(RouteStep next, String destination) {
        String text, finalText;
        if (next != null) {
            text = navigationText(next, false);
            finalText = navigationText(next, true);
        } else {
            // A null or empty destination leaves the name out; otherwise a space is put before it.
            String to = TextUtils.isEmpty(destination) ? "" : " " + destination;
            text = "به مقصد" + to + " می‌رسید.";
            finalText = "به مقصد" + to + " رسیدید.";
        }
        // A distance prompt is queued only when it lies more than 30 m inside the line. On a 600 m
        // line, 1000 is skipped and 500 and 200 are queued.
        if (!TextUtils.isEmpty(text))
            for (int distance : PROMPT_DISTANCES)
                if (distance + 30 < lineDistance)
                    instructionsQueue.add(new Instructions(distance, "پس از " + distance + " متر، " + text));
        // The final prompt does not depend on the line's length and is queued even on a line
        // shorter than 40 m.
        if (!TextUtils.isEmpty(finalText))
            instructionsQueue.add(new Instructions(FINAL_PROMPT_DISTANCE, finalText));
    }

    /**
     * Tries the CarInstruction's short or full text first, then falls back to the step's generic
     * instruction. Exceptions are printed and leave the text null, and buildInstructions skips
     * null or empty results.
     */
    private static String navigationText(RouteStep step, boolean shortText) {
        String text = null;
        if (step instanceof CarInstruction) {
            try {
                text = shortText ? ((CarInstruction) step).getShortNavigationText() : ((CarInstruction) step).getNavigationText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(text)) {
            try {
                text = step.getInstruction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    private static RoutingHelper.RoadType toRoadType(String wayType) {
        if (wayType != null) {
            try {
                // Matches an enum constant name exactly after trimming, so letter case must agree.
                return RoutingHelper.RoadType.valueOf(wayType.trim());
            } catch (IllegalArgumentException e) {
                // an unknown road class falls back to unclassified
            }
        }
        return RoutingHelper.RoadType.unclassified;
    }

    private static MapPos toMapPos(Coordinate coordinate) {
        return new MapPos(coordinate.x, coordinate.y);
    }

    public int getId() {
        return id;
    }

    public LineString getLineString() {
        return lineString;
    }

    public LengthIndexedLine getLengthIndexedLine() {
        return lengthIndexedLine;
    }

    /** Length of the line in metres. */
    public double getLineDistance() {
        return lineDistance;
    }

    /** Travel time of the line in seconds. */
    public int getLineTravelDuration() {
        return lineTravelDuration;
    }

    public String getLineName() {
        return lineName;
    }

    public int getIconResId() {
        return iconResId;
    }

    public RoutingHelper.RoadType getWayType() {
        return wayType;
    }

    public MapPos getFirstPoint() {
        return toMapPos(lineString.getCoordinateN(0));
    }

    public MapPos getLastPoint() {
        return toMapPos(lineString.getCoordinateN(lineString.getNumPoints() - 1));
    }

    /**
     * The first point projects to index 0, so this gives the bearing of the first segment with a
     * non-zero length.
     */
    public float getLineFirstDegree() {
        return getTangentDegree(getFirstPoint());
    }

    /**
     * Compass bearing (0..360) of the line's segment nearest to pos, in the line's direction.
     */
    public float getTangentDegree(MapPos pos) {
        Coordinate[] coordinates = lineString.getCoordinates();
        // The index is a length along the line in map units.
        double index = lengthIndexedLine.project(new Coordinate(pos.getX(), pos.getY()));
        // Used when no segment reaches the index, for example when pos projects past the last
        // vertex.
        int segment = coordinates.length - 2;
        double length = 0;
        for (int i = 0; i < coordinates.length - 1; i++) {
            double segmentLength = coordinates[i].distance(coordinates[i + 1]);
            // Zero-length segments are skipped. For segment lengths 10, 0 and 5 and an index of
            // 12, segment 0 ends at 10, segment 1 is skipped, and segment 2 (10 to 15) is chosen.
            if (segmentLength > 0 && length + segmentLength >= index) {
                segment = i;
                break;
            }
            length += segmentLength;
        }
        return GeoUtils.normalizeAngle(GeoUtils.getBearing(toMapPos(coordinates[segment]), toMapPos(coordinates[segment + 1])));
    }

    /** Speed cameras of the line (map positions). */
    public List<MapPos> getSpeedCamera() {
        return speedCamera;
    }

    /** Orders the speed cameras from the start of the line to its end. */
    public void sortSpeedCameraByDistance() {
        // Sorts the same list that getSpeedCamera returns by each camera's projected length along
        // the line, projecting both cameras on every comparison.
        Collections.sort(speedCamera, (a, b) -> Double.compare(
                lengthIndexedLine.project(new Coordinate(a.getX(), a.getY())),
                lengthIndexedLine.project(new Coordinate(b.getX(), b.getY()))));
    }

    public Queue<Instructions> getInstructionsQueue() {
        // The live queue is returned, so polling it removes prompts from this line for good.
        return instructionsQueue;
    }

    public boolean isLinePassed() {
        return linePassed;
    }

    public void setLinePassed(boolean linePassed) {
        this.linePassed = linePassed;
    }
}
