/*
 * Declares what each step of a route gives its map and instruction views: map lines and markers,
 * an icon and a color, instruction text, a duration, a weight and fare notes.
 */
package app.routing;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.List;

import app.routing.model.FareInfo;

public interface RouteStep {
    double getWeight();

    int getDuration();

    Line getAltLine();

    Line getDetourLine();

    int getIcon();

    int getColor2();

    Line getLine();

    String getInstruction();

    List<Marker> getMarkers();

    Line getHighlightLine();

    Line getDashedLine();

    List<FareInfo> getNotes();
}
