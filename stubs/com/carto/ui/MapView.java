// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.Layer;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

// A plain view: keeps the camera (focus, zoom, tilt, rotation) and layers, maps screen <-> map positions
// in Web Mercator, turns taps into clicks, and paints only a plain background.
public class MapView extends View {
    private static final double WORLD_SIZE = 2 * Math.PI * 6378137.0; // metres around the equator
    private static final int BACKGROUND = 0xfff2efe9;
    private static final float HIT_RADIUS_DP = 20, LINE_HIT_DP = 10;

    private final Object lock = new Object();
    private final Options options = new Options();
    private final Layers layers = new Layers(this::postInvalidate);
    private MapEventListener mapEventListener;
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom, tilt = 90, rotation;
    private boolean notifying;

    // touch state
    private float downX, downY, lastX, lastY, pinchStart, pinchLast, lastTapX, lastTapY;
    private long downTime, lastTapTime;
    private boolean moved, dual;

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    // There is no licence to check against here: no key is accepted.
    public static boolean registerLicense(String licenseKey, Context context) { return false; }

    public Options getOptions() { return options; }

    public Layers getLayers() { return layers; }

    public void setMapEventListener(MapEventListener listener) { mapEventListener = listener; }

    public MapPos getFocusPos() { synchronized (lock) { return focusPos; } }

    public float getZoom() { synchronized (lock) { return zoom; } }

    public float getTilt() { synchronized (lock) { return tilt; } }

    public float getMapRotation() { synchronized (lock) { return rotation; } }

    // Durations are accepted but changes apply at once.
    public void setFocusPos(MapPos pos, float durationSeconds) {
        synchronized (lock) { focusPos = clampToPanBounds(pos); }
        cameraChanged(true);
    }

    /**
     * The durationSeconds argument is ignored here, so the zoom jumps at once, unlike the SDK,
     * which animates the change over that many seconds.
     */
    public void setZoom(float zoom, float durationSeconds) {
        synchronized (lock) { this.zoom = clampZoom(zoom); }
        cameraChanged(true);
    }

    public void zoom(float deltaZoom, float durationSeconds) { setZoom(getZoom() + deltaZoom, durationSeconds); }

    // Zooms keeping targetPos at the same place on screen.
    public void zoom(float deltaZoom, MapPos targetPos, float durationSeconds) {
        synchronized (lock) {
            float newZoom = clampZoom(zoom + deltaZoom);
            double k = Math.pow(2, zoom - newZoom);
            focusPos = clampToPanBounds(new MapPos(targetPos.getX() + (focusPos.getX() - targetPos.getX()) * k,
                    targetPos.getY() + (focusPos.getY() - targetPos.getY()) * k, focusPos.getZ()));
            zoom = newZoom;
        }
        cameraChanged(true);
    }

    public void setTilt(float tilt, float durationSeconds) {
        synchronized (lock) {
            MapRange r = options.getTiltRange();
            this.tilt = Math.max(r.getMin(), Math.min(r.getMax(), tilt));
        }
        cameraChanged(true);
    }

    // Degrees, counter-clockwise, kept in (-180, 180].
    public void setMapRotation(float rotation, float durationSeconds) {
        float r = rotation % 360;
        if (r > 180) r -= 360;
        if (r <= -180) r += 360;
        synchronized (lock) { this.rotation = r; }
        cameraChanged(true);
    }

    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        moveToFitBounds(bounds, screenBounds, integerZoom, false, false, durationSeconds);
    }

    // Sets a zoom at which bounds fit into screenBounds and puts the bounds' centre at the centre of screenBounds.
    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom,
                                boolean resetRotation, boolean resetTilt, float durationSeconds) {
        double bw = bounds.getDelta().getX(), bh = bounds.getDelta().getY();
        if (Double.isNaN(bw) || Double.isInfinite(bw) || Double.isNaN(bh) || Double.isInfinite(bh) || bw < 0 || bh < 0) return;
        synchronized (lock) {
            if (resetRotation) rotation = 0;
            if (resetTilt) tilt = 90;
            double need = Math.max(bw / Math.max(1, screenBounds.getWidth()), bh / Math.max(1, screenBounds.getHeight()));
            float z = need > 0 ? (float) (Math.log(WORLD_SIZE / (256 * need)) / Math.log(2)) : options.getZoomRange().getMax();
            if (integerZoom) z = (float) Math.floor(z);
            zoom = clampZoom(z);
            ScreenPos target = screenBounds.getCenter();
            ScreenPos fs = focusScreenPos();
            double[] d = screenDeltaToMap(target.getX() - fs.getX(), fs.getY() - target.getY());
            MapPos c = bounds.getCenter();
            focusPos = clampToPanBounds(new MapPos(c.getX() - d[0], c.getY() - d[1], focusPos.getZ()));
        }
        cameraChanged(true);
    }

    /**
     * A flat top-down projection that leaves tilt out of the mapping both ways, unlike the SDK,
     * whose screen positions follow its tilted perspective camera.
     */
    public MapPos screenToMap(ScreenPos screenPos) {
        synchronized (lock) {
            ScreenPos fs = focusScreenPos();
            double[] d = screenDeltaToMap(screenPos.getX() - fs.getX(), fs.getY() - screenPos.getY());
            return new MapPos(focusPos.getX() + d[0], focusPos.getY() + d[1]);
        }
    }

    public ScreenPos mapToScreen(MapPos mapPos) {
        synchronized (lock) {
            double mpp = metersPerPixel();
            double dx = (mapPos.getX() - focusPos.getX()) / mpp, dy = (mapPos.getY() - focusPos.getY()) / mpp;
            double a = Math.toRadians(rotation), cos = Math.cos(a), sin = Math.sin(a);
            ScreenPos fs = focusScreenPos();
            return new ScreenPos((float) (fs.getX() + dx * cos - dy * sin), (float) (fs.getY() - (dx * sin + dy * cos)));
        }
    }

    // Releases the native renderer in the real SDK; nothing to release here.
    public void delete() { }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only fills a flat colour, unlike the SDK's MapView, which renders the map's layers and
        // vector elements.
        canvas.drawColor(BACKGROUND);
    }

    // One finger drags the map, two fingers pinch-zoom; a touch that does not move becomes a click.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                downTime = e.getEventTime();
                moved = dual = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() == 2) {
                    dual = true;
                    pinchStart = pinchLast = spacing(e);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    float d = spacing(e);
                    if (!moved && Math.abs(d - pinchStart) > slop) moved = true;
                    if (moved && pinchLast > 0 && d > 0) {
                        MapPos mid = screenToMap(new ScreenPos((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2));
                        zoom((float) (Math.log(d / pinchLast) / Math.log(2)), mid, 0);
                    }
                    pinchLast = d;
                } else if (!dual) {
                    if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) moved = true;
                    if (moved) {
                        ScreenPos fs;
                        synchronized (lock) { fs = focusScreenPos(); }
                        MapPos pos = screenToMap(new ScreenPos(fs.getX() - (e.getX() - lastX), fs.getY() - (e.getY() - lastY)));
                        synchronized (lock) { focusPos = clampToPanBounds(new MapPos(pos.getX(), pos.getY(), focusPos.getZ())); }
                        cameraChanged(false);
                    }
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    fireStable();
                } else {
                    long t = e.getEventTime();
                    ClickType type;
                    if (dual) {
                        type = ClickType.CLICK_TYPE_DUAL;
                    } else if (t - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        type = ClickType.CLICK_TYPE_LONG;
                    } else if (t - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                            && Math.hypot(e.getX() - lastTapX, e.getY() - lastTapY) <= 4 * slop) {
                        type = ClickType.CLICK_TYPE_DOUBLE;
                        lastTapTime = 0;
                    } else {
                        type = ClickType.CLICK_TYPE_SINGLE;
                        lastTapTime = t;
                        lastTapX = e.getX();
                        lastTapY = e.getY();
                    }
                    handleClick(type, new ScreenPos(e.getX(), e.getY()));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (moved) fireStable();
                moved = dual = false;
                break;
            default:
                break;
        }
        return true;
    }

    // Vector elements under the click, top layer and newest element first, get it before the map does.
    private void handleClick(ClickType type, ScreenPos screenPos) {
        MapPos clickPos = screenToMap(screenPos);
        float zoomNow = getZoom();
        LayerVector all = layers.getAll();
        for (int i = (int) all.size() - 1; i >= 0; i--) {
            Layer layer = all.get(i);
            if (!(layer instanceof VectorLayer) || !layer.isVisible()) continue;
            MapRange range = layer.getVisibleZoomRange();
            if (range != null && (zoomNow < range.getMin() || zoomNow > range.getMax())) continue;
            VectorLayer vectorLayer = (VectorLayer) layer;
            VectorElementEventListener listener = vectorLayer.getVectorElementEventListener();
            VectorDataSource source = vectorLayer.getDataSource();
            // Only elements held in a LocalVectorDataSource can be clicked here; layers with any
            // other data source are passed over, unlike the SDK, which reports clicks on elements
            // from any vector data source.
            if (listener == null || !(source instanceof LocalVectorDataSource)) continue;
            VectorElementVector elements = ((LocalVectorDataSource) source).getAll();
            for (int j = (int) elements.size() - 1; j >= 0; j--) {
                VectorElement element = elements.get(j);
                if (element != null && element.isVisible() && hits(element, screenPos, clickPos)
                        && listener.onVectorElementClicked(new VectorElementClickInfo(type, clickPos, element, layer))) {
                    return;
                }
            }
        }
        MapEventListener listener = mapEventListener;
        if (listener != null) listener.onMapClicked(new MapClickInfo(type, clickPos));
    }

    /**
     * Hit-tests by distance from the geometry rather than against the rendered shapes as the SDK
     * does: a point counts within max(20dp, half a Marker's size), so at density 2 a Marker of
     * size 60 is hit within max(20, 30) * 2 = 60 px. A line or polygon edge counts within
     * max(10dp, half a Line's width), and a polygon also counts when the click falls inside its
     * outer ring.
     */
    private boolean hits(VectorElement element, ScreenPos sp, MapPos mp) {
        float density = getResources().getDisplayMetrics().density;
        Geometry g = element.getGeometry();
        if (g instanceof PointGeometry) {
            float size = element instanceof Marker && ((Marker) element).getStyle() != null ? ((Marker) element).getStyle().getSize() : 0;
            ScreenPos p = mapToScreen(((PointGeometry) g).getPos());
            return Math.hypot(p.getX() - sp.getX(), p.getY() - sp.getY()) <= Math.max(HIT_RADIUS_DP, size / 2) * density;
        }
        float width = element instanceof Line && ((Line) element).getStyle() != null ? ((Line) element).getStyle().getWidth() : 0;
        float tolerance = Math.max(LINE_HIT_DP, width / 2) * density;
        if (g instanceof LineGeometry) return nearPath(((LineGeometry) g).getPoses(), sp, tolerance, false);
        if (g instanceof PolygonGeometry) {
            MapPosVector ring = ((PolygonGeometry) g).getPoses();
            return inside(ring, mp) || nearPath(ring, sp, tolerance, true);
        }
        return false;
    }

    private boolean nearPath(MapPosVector poses, ScreenPos sp, float tolerance, boolean closed) {
        int n = (int) poses.size();
        if (n == 1) {
            ScreenPos p = mapToScreen(poses.get(0));
            return Math.hypot(p.getX() - sp.getX(), p.getY() - sp.getY()) <= tolerance;
        }
        int segments = closed && n > 2 ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            ScreenPos a = mapToScreen(poses.get(i)), b = mapToScreen(poses.get((i + 1) % n));
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((sp.getX() - a.getX()) * dx + (sp.getY() - a.getY()) * dy) / len2));
            if (Math.hypot(a.getX() + t * dx - sp.getX(), a.getY() + t * dy - sp.getY()) <= tolerance) return true;
        }
        return false;
    }

    private static boolean inside(MapPosVector ring, MapPos p) {
        boolean in = false;
        int n = (int) ring.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            MapPos a = ring.get(i), b = ring.get(j);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                in = !in;
            }
        }
        return in;
    }

    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private double metersPerPixel() { return WORLD_SIZE / (256 * Math.pow(2, zoom)); }

    // Where the focus position sits on screen: the view centre moved by the focus point offset (y up).
    private ScreenPos focusScreenPos() {
        ScreenPos off = options.getFocusPointOffset();
        return new ScreenPos(getWidth() / 2f + off.getX(), getHeight() / 2f - off.getY());
    }

    // Screen offset (x right, y up, pixels) to map offset (metres), undoing the rotation.
    private double[] screenDeltaToMap(double rx, double ry) {
        double mpp = metersPerPixel();
        double a = Math.toRadians(rotation), cos = Math.cos(a), sin = Math.sin(a);
        return new double[]{(rx * cos + ry * sin) * mpp, (-rx * sin + ry * cos) * mpp};
    }

    private float clampZoom(float z) {
        MapRange r = options.getZoomRange();
        return Math.max(r.getMin(), Math.min(r.getMax(), z));
    }

    private MapPos clampToPanBounds(MapPos p) {
        MapBounds b = options.getPanBounds();
        if (b == null || b.getMin().getX() > b.getMax().getX()) return p;
        return new MapPos(Math.max(b.getMin().getX(), Math.min(b.getMax().getX(), p.getX())),
                Math.max(b.getMin().getY(), Math.min(b.getMax().getY(), p.getY())), p.getZ());
    }

    private void cameraChanged(boolean settled) {
        postInvalidate();
        MapEventListener listener = mapEventListener;
        if (listener == null || notifying) return;
        notifying = true;
        try {
            listener.onMapMoved();
            if (settled) listener.onMapStable();
        } finally {
            notifying = false;
        }
    }

    private void fireStable() {
        MapEventListener listener = mapEventListener;
        if (listener == null || notifying) return;
        notifying = true;
        try {
            listener.onMapStable();
        } finally {
            notifying = false;
        }
    }
}
