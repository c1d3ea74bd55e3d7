/*
 * Draws a geometry as lines on the map. The constructor places the node at the geometry's interior
 * point. Both add methods go through addLines, which flattens the geometry into line pieces,
 * builds one style for the chosen color and adds one Line per piece to the data source.
 * addToDataSource draws in a fixed gray, while addMarkerToSource uses defaultColor, and each first
 * writes its choice into the shared color field.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.LineGeometry;
import com.carto.graphics.Color;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.core.MapPosVector;

public class TaxiNode extends POINode {

    public TaxiNode(int id, Geometry geometry, String title, String address, String note, String icon) {
        // A null geometry gives a null location instead of failing; otherwise the anchor is the
        // JTS interior point, which lies inside the geometry rather than at its envelope center.
        super(id, (geometry != null) ? new MapPos(geometry.getInteriorPoint().getX(), geometry.getInteriorPoint().getY()) : null, title, address, note, icon);
        this.geometry = geometry;
    }

    public void addToDataSource(LocalVectorDataSource localDataSource) {
        // A fixed color, unlike the defaultColor used by addMarkerToSource.
        color = 0x70666666;
        addLines(localDataSource, color);
    }

    @Override
    public void addMarkerToSource(Context context, LocalVectorDataSource localDataSource) {
        color = defaultColor;
        addLines(localDataSource, color);
    }

    void addLines(LocalVectorDataSource localDataSource, int color) {
        try {
            // With no geometry nothing is drawn and no exception reaches the caller.
            if (geometry != null) {
                List<LineGeometry> lineStrings = toLineGeometries(geometry);
                if (lineStrings != null && lineStrings.size() > 0) {
                    LineStyle style = buildLineStyle(color);
                    for (LineGeometry line : lineStrings) {
                        localDataSource.add(new Line(line, style));
                    }
                }
            }
        } catch (Exception e) {
            // A failure in conversion or in the data source is only printed; lines added before
            // the failure stay in the source.
            e.printStackTrace();
        }
    }

    // Flattens collections recursively; only line strings produce output.
    private List<LineGeometry> toLineGeometries(Geometry geometry) {
        List<LineGeometry> lineStrings = new ArrayList<>();

        // In JTS, MultiLineString is a GeometryCollection subclass, so a multi-line yields one
        // LineGeometry per member line.
        if (geometry instanceof GeometryCollection) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                lineStrings.addAll(toLineGeometries(geometry.getGeometryN(i)));
            }
        } else if (geometry instanceof LineString) {
            LineString lineString = (LineString) geometry;
            Coordinate[] coordinates = lineString.getCoordinates();
            // Coordinates are copied as x and y with no projection change here, and any z value is
            // dropped.
            MapPosVector points = new MapPosVector();
            for (Coordinate point : coordinates) {
                points.add(new MapPos(point.x, point.y));
            }
            lineStrings.add(new LineGeometry(points));
        }

        return lineStrings;
    }

    /**
     * Width 4, round joins and stretch factor 10 are fixed, so only the color differs between the
     * two add paths.
     */
    private LineStyle buildLineStyle(Integer color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setWidth(4.0f);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(10.0f);
        lineStyleBuilder.setColor(new Color(color));
        return lineStyleBuilder.buildStyle();
    }
}
