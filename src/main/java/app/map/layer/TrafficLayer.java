/*
 * Draws roads coloured by traffic on the map and refreshes them on a timer while the layer is
 * visible. Each refresh posts a request and reads a map from road id to colour out of the streamed
 * reply. It then queries road geometries and levels from the local spatial database. Lines are
 * grouped by level into separate vector layers, which replace the previous set at a computed index
 * in the map view. The timer, visibility and list of inserted layers are shared between callers
 * and the timer thread, guarded by this object's monitor and by a lock on trafficLayers.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorLayer;
import com.carto.projections.Projection;
import com.carto.styles.LineEndType;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.location.CompactMapReader;
import app.data.ServiceFactory;
import app.network.HttpClient;
import app.core.AppUtils;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

@Deprecated
public class TrafficLayer extends VectorLayer implements LayerListener, Disposable {

    private final Context context;
    /**
     * Receives the inserted child layers. If the view or its layer list is null,
     * requestTrafficData stops refreshing and deletes this layer.
     */
    private final MapView mapView;

    /**
     * Child layers currently inserted into mapView. Every read or change of this list locks on it.
     */
    private final List<VectorLayer> trafficLayers = new ArrayList<>();
    /**
     * Set while loadTrafficLayers runs. compareAndSet makes an overlapping call return early.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    private TrafficRefreshTask refreshTask = null;
    private Timer refreshTimer;
    /**
     * Set after each reply that parses without throwing. onStart uses it to pick the next delay,
     * and it stays 0 until then.
     */
    private long lastRefreshTime;
    /**
     * Period between timer runs in milliseconds, used for every schedule, including retries.
     */
    private final long refreshInterval;

    /**
     * Holds one LineStyle per colour integer, each built on first use.
     */
    private final SparseArray<LineStyle> lineStyleCache = new SparseArray<>();

    public TrafficLayer(Context context, long refreshInterval, MapView mapView, Projection projection) {
        // Nothing in this class adds to this layer's own data source. The lines are drawn by the
        // child layers kept in trafficLayers.
        super(new LocalVectorDataSource(projection));
        this.context = context;
        this.refreshInterval = refreshInterval;
        this.mapView = mapView;
    }

    private void parseStream(InputStream stream) {
        // A reply that arrives after the layer was hidden is dropped.
        if (!isVisible())
            return;

        CompactMapReader reader = new CompactMapReader(stream);
        try {
            // readMap yields road id to colour. The value returned by getCount is then passed as
            // the default colour for ids the map lacks.
            Map<Integer, Integer> map = reader.readMap();
            loadTrafficLayers(map, reader.getCount());
            lastRefreshTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the child layers from the map and stops the timer, but does not empty the
     * trafficLayers list.
     */
    @Override
    public synchronized void dispose() {
        synchronized (trafficLayers) {
            for (VectorLayer layer : trafficLayers)
                mapView.getLayers().remove(layer);

            onStop();
        }
    }

    private Map<String, String> buildRequestParams() {
        final Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getColors");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(context));

        return params;
    }

    /**
     * Called from setVisible and from each TrafficRefreshTask run. The reply is handled in the
     * HTTP callback, outside this lock.
     */
    private synchronized void requestTrafficData() {
        if (!isVisible())
            return;

        // A missing view or layer list stops and cancels the timer and deletes this layer, so no
        // further requests are made.
        if (mapView == null || mapView.getLayers() == null) {
            if (refreshTimer != null) {
                refreshTimer.purge();
                refreshTimer.cancel();
            }

            delete();
            return;
        }

        final Map<String, String> params = buildRequestParams();

        HttpClient.requestStream(
                HttpClient.HttpMethod.POST,
                "https://v4.service-host.example/",
                params,
                stream -> parseStream(stream),
                error -> {
                    error.printStackTrace();
                    // After a failed request the timer is rebuilt: the next run comes in 20 s,
                    // then every refreshInterval.
                    scheduleRefresh(20000);
                }
        );
    }

    /**
     * Used before a new set is inserted and after an OutOfMemoryError. Unlike dispose, it also
     * empties the list.
     */
    private void clearTrafficLayers() {
        synchronized (trafficLayers) {
            for (VectorLayer layer : trafficLayers)
                mapView.getLayers().remove(layer);
            trafficLayers.clear();
        }
    }

    /**
     * Uses a short delay; onStart calls this when the last refresh is more than a minute old.
     */
    private void scheduleRetry() {
        scheduleRefresh(5000);
    }

    @Override
    public synchronized void setVisible(boolean visible) {
        synchronized (trafficLayers) {
            // Child layers follow the parent's visibility, so hiding this layer hides every level
            // layer.
            super.setVisible(visible);
            for (VectorLayer layer : trafficLayers) {
                layer.setVisible(visible);
            }
            // The old timer is cancelled first. On becoming visible, a new timer is scheduled and
            // a fetch is also made at once, so the first data does not wait a full interval.
            if (refreshTimer != null)
                refreshTimer.cancel();

            if (visible) {
                scheduleRefresh(refreshInterval);
                requestTrafficData();
            }
        }
    }

    /**
     * firstFetchTime is the delay before the first run, and later runs follow every
     * refreshInterval. For example, scheduleRefresh(20000) with a refreshInterval of 60000 runs at
     * 20 s, 80 s and 140 s.
     */
    private synchronized void scheduleRefresh(long firstFetchTime) {
        try {
            // A new TimerTask is created each time, because a TimerTask that has been scheduled
            // cannot be scheduled again.
            refreshTask = new TrafficRefreshTask();

            // The old timer is purged and cancelled so only one timer runs.
            if (refreshTimer != null) {
                refreshTimer.purge();
                refreshTimer.cancel();
            }

            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, firstFetchTime, refreshInterval);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the pending task and the timer but leaves the drawn lines in place, and onStart
     * schedules again later.
     */
    @Override
    public void onStop() {
        try {
            if (refreshTask != null)
                refreshTask.cancel();

            if (refreshTimer != null)
                refreshTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTrafficLayers(Map<Integer, Integer> map, Integer defColor) {
        if (!isVisible())
            return;

        try {
            // Returns early if another load already set the flag. The finally block clears the
            // flag on every exit from this try.
            if (!loading.compareAndSet(false, true))
                return;

            Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));

            // Each row gives a geometry (data1), the id used to look up its colour, and the level
            // that chooses its child layer.
            ResultSet resultSet =
                    connection.createStatement().executeQuery("SELECT data1,id,LEVEL FROM traffic");
            SpatialResultSet set = resultSet.unwrap(SpatialResultSet.class);

            // Lines are grouped here by level, and each key becomes one child layer.
            Map<Integer, VectorElementVector> holder = new HashMap<>();

            System.currentTimeMillis();

            MapPosVector vector;
            Geometry geometry;
            VectorElementVector elementVector;
            Integer color;
            int level;

            while (set.next()) {
                geometry = set.getGeometry("data1");
                vector = toPosVector(geometry);
                // Rows whose geometry is not a line are skipped.
                if (vector == null) continue;

                color = map.get(set.getInt("id"));
                // For example, an id missing from the map gives defColor, a map value of 0 gives
                // the fixed fallback colour, and any other value is used as it is.
                color = resolveColor(color, defColor);

                level = set.getInt("level");
                if (holder.get(level) == null)
                    holder.put(level, new VectorElementVector());
                elementVector = holder.get(level);

                // Styles come from the per-colour cache, so all lines of one colour share one
                // LineStyle instance.
                elementVector.add(new Line(vector, getLineStyle(color, 0)));
            }

            set.close();
            connection.close();


            // The old child layers are removed only after the query has finished, so the previous
            // lines stay on screen while the database is read.
            clearTrafficLayers();

            System.currentTimeMillis();

            for (Map.Entry<Integer, VectorElementVector> entry : holder.entrySet()) {
                LocalVectorDataSource source =
                        new LocalVectorDataSource(
                                MapView.PROJECTION,
                                LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE
                        );
                source.addAll(entry.getValue());
                VectorLayer layer = new VectorLayer(source);

                // For example, level 14 gives a layer shown from zoom 14 up to 21, so lines with a
                // higher level appear only when zoomed further in.
                layer.setVisibleZoomRange(
                        new MapRange(
                                entry.getKey(),
                                21f
                        )
                );

                // If the layer was hidden during the load, insertion stops here. Layers already
                // inserted remain in trafficLayers.
                if (!isVisible()) return;

                synchronized (trafficLayers) {
                    // The insertion index is the number of maps in the activity's layer item when
                    // there is one. Otherwise it is the first index from 1 up that holds a
                    // non-TileLayer, or 1 if there is none. For example, tile, tile, vector gives
                    // 2.
                    int base = 1;
                    if (context instanceof MainActivity2 && ((MainActivity2) context).getLayerItem() != null) {
                        base = ((MainActivity2) context).getLayerItem().maps.size();
                    } else {
                        for (int i = base; i < mapView.getLayers().count(); i++) {
                            if (!(mapView.getLayers().get(i) instanceof TileLayer)) {
                                base = i;
                                break;
                            }
                        }
                    }
                    mapView.getHelper().insertLayer(
                            base,
                            layer
                    );
                    trafficLayers.add(layer);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On memory exhaustion, whatever child layers trafficLayers holds at that moment are
            // removed from the map.
            clearTrafficLayers();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            loading.set(false);
        }
    }

    private Integer resolveColor(Integer color, Integer defColor) {
        if (color == null)
            return defColor;

        // A colour value of exactly 0 is replaced by this fixed colour.
        if (color == 0)
            return 0xc03a2c;

        return color;
    }

    private LineStyle getLineStyle(Integer color, int width) {
        // SparseArray is keyed by the int colour, so each colour builds its bitmap-backed style
        // only once.
        if (lineStyleCache.get(color) == null) {
            com.carto.graphics.Color c = new com.carto.graphics.Color(color);

            LineStyleBuilder builder = new LineStyleBuilder();
            builder.setBitmap(
                    BitmapUtils.createBitmapFromAndroidBitmap(
                            BitmapFactory.decodeResource(
                                    context.getResources(),
                                    R.drawable.raster_traffic_1
                            )
                    )
            );
            builder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
            builder.setLineEndType(LineEndType.LINE_END_TYPE_NONE);
            // The colour is rebuilt from its red, green and blue parts with alpha 255, so any
            // alpha byte in the integer is dropped.
            builder.setColor(new com.carto.graphics.Color(c.getR(), c.getG(), c.getB(), (short) 255));

            lineStyleCache.put(color, builder.buildStyle());
        }

        return lineStyleCache.get(color);
    }

    private MapPosVector toPosVector(Geometry geometry) {
        // Only the first component of a MultiLineString is drawn, and the others are ignored.
        if (geometry instanceof MultiLineString)
            return toPosVector(geometry.getGeometryN(0));

        // A null return tells loadTrafficLayers to skip the row.
        if (!(geometry instanceof LineString))
            return null;

        Coordinate[] coordinates = ((LineString) geometry).getCoordinates();
        MapPosVector vector = new MapPosVector();

        for (Coordinate coordinate : coordinates) {
            vector.add(
                    new MapPos(
                            coordinate.x,
                            coordinate.y
                    )
            );
        }

        return vector;
    }

    @Override
    public void onStart() {
        // If more than a minute has passed since the last refresh, the next run comes in 5 s.
        // Otherwise the first delay equals the time already elapsed: 20 s since the last refresh
        // gives a first run 20 s from now, then one every refreshInterval.
        if (System.currentTimeMillis() - lastRefreshTime > 60000)
            scheduleRetry();
        else
            scheduleRefresh(System.currentTimeMillis() - lastRefreshTime);
    }

    /**
     * Each run issues one request, and its result is handled in the HTTP callbacks.
     */
    private class TrafficRefreshTask extends TimerTask {

        @Override
        public void run() {
            requestTrafficData();
        }
    }
}
