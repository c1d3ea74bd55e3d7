// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): keeps the centre,
// zoom level, generator and overlays, does the Mercator arithmetic (256-pixel tiles), pans on drags, turns taps and
// long presses into onTap/onLongPress, and draws a plain background under its overlays.
package org.zenvevex.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvevex.android.maps.mapgenerator.MapGenerator;
import org.zenvevex.android.maps.overlay.Overlay;
import org.zenvevex.core.GeoPoint;

public class MapView extends ViewGroup {
    public static final int BACKGROUND = 0xFFF2EFE9;
    private static final int TILE_SIZE = 256;

    /** The map's current zoom scale (1: unscaled; the stand-in does not scale). */
    public float scaleFactor = 1.0F;

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapZoomControls mapZoomControls = new MapZoomControls();
    private final MapController mapController = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private MapGenerator mapGenerator;
    private boolean builtInZoomControls;
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile byte zoomLevel = 14;

    private float downX, downY, lastX, lastY;
    private boolean moved, longPressed;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            onLongPress(projection.fromPixels((int) downX, (int) downY));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setMapGenerator(MapGenerator mapGenerator) {
        this.mapGenerator = mapGenerator;
    }

    public void setBuiltInZoomControls(boolean builtInZoomControls) {
        this.builtInZoomControls = builtInZoomControls;
    }

    public MapZoomControls getMapZoomControls() {
        return mapZoomControls;
    }

    public MapController getController() {
        return mapController;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
        postInvalidate();
    }

    void setZoom(int zoom) {
        zoomLevel = (byte) Math.max(mapZoomControls.zoomLevelMin, Math.min(mapZoomControls.zoomLevelMax, zoom));
        postInvalidate();
    }

    public MapPosition getMapPosition() {
        return new MapPosition(center, zoomLevel);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /** A tap on the map, before the overlays get it; true when it was used. */
    public boolean onTap(GeoPoint geoPoint) {
        return false;
    }

    /** A long press on the map; true when it was used. */
    public boolean onLongPress(GeoPoint geoPoint) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = longPressed = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    removeCallbacks(longPress);
                }
                if (moved) {
                    setCenter(projection.fromPixels((int) (getWidth() / 2 - (event.getX() - lastX)), (int) (getHeight() / 2 - (event.getY() - lastY))));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (!moved && !longPressed)
                    tap(projection.fromPixels((int) event.getX(), (int) event.getY()));
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(GeoPoint geoPoint) {
        if (onTap(geoPoint))
            return;
        List<Overlay> list;
        synchronized (overlays) {
            list = new ArrayList<>(overlays);
        }
        for (int i = list.size() - 1; i >= 0; i--)
            if (!list.get(i).isHidden() && list.get(i).onTap(geoPoint, this))
                return;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        byte zoom = zoomLevel;
        Point topLeft = projection.toPoint(center, null, zoom);
        topLeft.offset(-getWidth() / 2, -getHeight() / 2);
        List<Overlay> list;
        synchronized (overlays) {
            list = new ArrayList<>(overlays);
        }
        for (Overlay overlay : list)
            overlay.draw(canvas, topLeft, projection, zoom);
    }

    static double pixelX(double longitude, byte zoom) {
        return (longitude + 180) / 360 * ((long) TILE_SIZE << zoom);
    }

    static double pixelY(double latitude, byte zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * ((long) TILE_SIZE << zoom);
    }

    private class MercatorProjection implements Projection {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            byte zoom = zoomLevel;
            GeoPoint c = center;
            if (out == null)
                out = new Point();
            out.set((int) Math.round(pixelX(in.getLongitude(), zoom) - pixelX(c.getLongitude(), zoom) + getWidth() / 2.0),
                    (int) Math.round(pixelY(in.getLatitude(), zoom) - pixelY(c.getLatitude(), zoom) + getHeight() / 2.0));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            byte zoom = zoomLevel;
            GeoPoint c = center;
            double size = (long) TILE_SIZE << zoom;
            double px = pixelX(c.getLongitude(), zoom) - getWidth() / 2.0 + x;
            double py = pixelY(c.getLatitude(), zoom) - getHeight() / 2.0 + y;
            double longitude = px / size * 360 - 180;
            double latitude = 90 - 360 * Math.atan(Math.exp((py / size - 0.5) * 2 * Math.PI)) / Math.PI;
            return new GeoPoint(latitude, longitude);
        }

        @Override
        public Point toPoint(GeoPoint in, Point out, byte zoom) {
            if (out == null)
                out = new Point();
            out.set((int) Math.round(pixelX(in.getLongitude(), zoom)), (int) Math.round(pixelY(in.getLatitude(), zoom)));
            return out;
        }
    }
}
