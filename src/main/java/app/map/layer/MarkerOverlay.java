/*
 * Draws a marker that rotates with a heading, plus an optional accuracy circle, on a vector layer.
 * Callers set position, radius, zoom and visibility through update(), heading through setHeading()
 * and zoom alone through setZoom(). Each of these stores the value and calls refresh(). refresh()
 * either clears the layer's data source and rebuilds both circle and marker, or only restyles and
 * moves the existing marker. One marker Point is reused on both paths. update, setZoom and refresh
 * synchronize on the instance, and all state lives in public fields.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;

import app.map.ImageUtils;
import app.map.MapLayers;

import org.zenvevex.neshan.traffic.tehran.R;

public class MarkerOverlay {
    public final VectorLayer layer;
    public final Context context;
    public Point marker;
    public MapPos position = new MapPos(0, 0);
    public MapPos lastPosition = new MapPos(0, 0);
    public boolean visible = false;
    /**
     * lastZoom starts at -1, so the first zoom passed to refresh never matches it and forces a
     * rebuild.
     */
    public float heading = 0, radius = 0, zoom = 0, lastZoom = -1;

    public MarkerOverlay(Context context, VectorLayer layer) {
        this.layer = layer;
        this.context = context;
    }

    public final void addCircle(LocalVectorDataSource dataSource) {
        // Minimum radius at which the circle is drawn for the current zoom level
        int radiusScale = 0;
        // Math.round picks the nearest level, so zoom 14.6 uses the level-15 threshold of 30.
        // Zooms outside 11 to 18 keep 0, which lets any non-negative radius draw a circle.
        switch (Math.round(zoom)) {
            case 11:
                radiusScale = 170;
                break;
            case 12:
                radiusScale = 120;
                break;
            case 13:
                radiusScale = 80;
                break;
            case 14:
                radiusScale = 50;
                break;
            case 15:
                radiusScale = 30;
                break;
            case 16:
                radiusScale = 20;
                break;
            case 17:
                radiusScale = 15;
                break;
            case 18:
                radiusScale = 10;
                break;
        }
        if (radius >= radiusScale) {
            // A filled polygon approximates a circle of the given radius around the current
            // position. Its visibility is applied after it is added.
            VectorElement element = MapLayers.createStyledPolygon(0x99FF7BAC, 0.6f, MapLayers.circleVertices(position, radius));
            dataSource.add(element);
            element.setVisible(visible);
        }
    }

    synchronized public void refresh() {
        // A position whose coordinates sum to zero, such as the initial (0, 0), is treated as
        // unset, and nothing is drawn.
        if (position.getX() + position.getY() == 0.0)
            return;
        LocalVectorDataSource dataSource = (LocalVectorDataSource) layer.getDataSource();
        // A full rebuild happens when the zoom is within 0.1 above a whole level and differs from
        // the last rebuilt zoom, or when the position moved. For example, zoom 14.05 after 13.0
        // rebuilds, 14.5 does not, and a heading-only change falls through to updateMarker.
        if ((zoom % 1 < 0.1 && lastZoom != zoom) || position.getX() != lastPosition.getX() || position.getY() != lastPosition.getY()) {
            lastPosition = new MapPos(position.getX(), position.getY());
            lastZoom = zoom;
            // Everything is removed first so circles do not pile up. For that reason addMarker
            // must add the reused marker back afterwards.
            dataSource.removeAll(dataSource.getAll());
            addCircle(dataSource);
            addMarker(dataSource);
        } else
            updateMarker(dataSource);
    }

    /**
     * The marker is added to the data source only when it is first created. Otherwise the point
     * already in the source is restyled and moved in place.
     */
    public final void updateMarker(LocalVectorDataSource dataSource) {
        PointStyle markerStyle = createMarkerStyle();
        if (marker == null) {
            marker = new Point(position, markerStyle);
            dataSource.add(marker);
        } else {
            marker.setStyle(markerStyle);
            marker.setPos(position);
        }
        marker.setVisible(visible);
    }

    public final PointStyle createMarkerStyle() {
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setSize(25);
        int layerDrawable;
        // The icon is chosen by radius band: below 10, 10 to under 25, 25 to under 35, and 35 or
        // more. For example, radius 30 gives marker03.
        if (radius < 10)
            layerDrawable = R.drawable.marker01;
        else if (radius < 25)
            layerDrawable = R.drawable.marker02;
        else if (radius < 35)
            layerDrawable = R.drawable.marker03;
        else
            layerDrawable = R.drawable.marker04;
        // The drawable is decoded anew on every call and rotated by the current heading before it
        // becomes a map bitmap.
        pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(ImageUtils.rotateBitmap(BitmapFactory.decodeResource(context.getResources(), layerDrawable), heading)));
        return pointStyleBuilder.buildStyle();
    }

    public final void addMarker(LocalVectorDataSource dataSource) {
        PointStyle markerStyle = createMarkerStyle();
        if (marker == null)
            marker = new Point(position, markerStyle);
        else {
            marker.setStyle(markerStyle);
            marker.setPos(position);
        }
        // Unlike updateMarker, this always adds the marker, because refresh has just emptied the
        // data source.
        dataSource.add(marker);
        marker.setVisible(visible);
    }

    public void setHeading(float heading) {
        // Changes of 3 or less are ignored, so 10 to 12.5 is skipped while 10 to 14 stores the new
        // heading and refreshes.
        if (Math.abs(this.heading - heading) > 3) {
            this.heading = heading;
            refresh();
        }
    }

    synchronized public void update(MapPos position, float radius, float zoom, boolean visible) {
        this.position = position;
        this.radius = radius;
        this.zoom = zoom;
        this.visible = visible;
        refresh();
    }

    synchronized public void setZoom(float zoom) {
        // Only a changed zoom within 0.1 above a whole level is stored and redrawn. Zooms such as
        // 12.4 are dropped, and the previous value stays.
        if (this.zoom != zoom && zoom % 1 < 0.1) {
            this.zoom = zoom;
            refresh();
        }
    }

}
