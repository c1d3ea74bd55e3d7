/*
 * Wraps one route step for drawing. buildLines turns the step's points into five lines that share
 * one vertex vector and differ only in style. The RouteStep getters then hand those lines, the
 * waypoint markers, the name and an icon to the caller. Line getters return null until buildLines
 * has run. Notes, weight and duration are not tracked and come back as null or zero.
 */
package app.route.display;

import android.content.Context;
import android.content.res.TypedArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.List;

import app.routing.RouteStep;
import app.routing.model.FareInfo;

import org.zenvevex.neshan.traffic.tehran.R;

public class RouteLayer implements RouteStep {

    public final Context context;

    public List<Marker> markers;

    public Line mainLine;
    public Line outlineLine = null;
    public Line shadowLine = null;
    public Line traceLine = null;
    public Line focusLine = null;

    public int index;

    public String name;

    public RouteLayer(Context context) {
        this.context = context;
    }

    /**
     * Each point is read as x from index 0 and y from index 1 and used as given, with no
     * projection.
     */
    public void buildLines(List<Double[]> routePoints) {
        MapPosVector mapPosVector = new MapPosVector();
        for (Double[] poi : routePoints) {
            MapPos pos = new MapPos(poi[0], poi[1]);
            mapPosVector.add(pos);
        }

        // main Line
        mainLine = new Line(mapPosVector, createLineStyle(0xA0068CF3));
        // Unlike mainLine at the default width 4, these four lines set their own widths of 6 or 8.
        outlineLine = new Line(mapPosVector, createLineStyle(0xFF07E4FF, 6));
        shadowLine = new Line(mapPosVector, createLineStyle(0xFF069EB1, 8));
        traceLine = new Line(mapPosVector, createLineStyle(0xFF7052FF, 6));
        focusLine = new Line(mapPosVector, createLineStyle(0xFF352786, 8));
    }

    public void setMarkers(List<Marker> markers) {
        this.markers = markers;
    }

    @Override
    public int getColor2() {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * The RouteStep getters map to the lines as follows: dashed to outline, highlight to shadow,
     * alt to trace and detour to focus.
     */
    @Override
    public Line getDashedLine() {
        return outlineLine;
    }

    @Override
    public Line getHighlightLine() {
        return shadowLine;
    }

    @Override
    public Line getLine() {
        return mainLine;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getAltLine() {
        return traceLine;
    }

    @Override
    public Line getDetourLine() {
        return focusLine;
    }

    /**
     * Looks up the drawable at this step's index in the direction icon array, falls back to the
     * straight icon when that entry holds none, and recycles the array afterwards.
     */
    @Override
    public int getIcon() {
        TypedArray directionIcons = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        int id = directionIcons.getResourceId(index, R.drawable.ic_straight);
        directionIcons.recycle();
        return id;
    }

    public void setIndex(int anInt) {
        index = anInt;
    }

    /**
     * Both overloads build a style from an ARGB int with stretch factor zero; this one fixes the
     * width at 4.
     */
    public LineStyle createLineStyle(int i) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(i));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(0);

        return lineStyleBuilder.buildStyle();
    }

    public final LineStyle createLineStyle(int i, float width) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(i));
        lineStyleBuilder.setWidth(width);
        lineStyleBuilder.setStretchFactor(0);

        return lineStyleBuilder.buildStyle();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getInstruction() {
        return name;
    }

    @Override
    public List<FareInfo> getNotes() {
        return null;
    }

    @Override
    public double getWeight() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }
}
