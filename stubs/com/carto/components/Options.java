// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.components;

import com.carto.core.MapBounds;
import com.carto.core.MapRange;
import com.carto.core.MapVec;
import com.carto.core.ScreenPos;
import com.carto.graphics.Bitmap;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

// Map view options, kept; the map view applies the zoom/tilt ranges, pan bounds and focus point offset.
public class Options {
    private final Projection baseProjection = new EPSG3857();
    private MapRange zoomRange = new MapRange(0, 24);
    private MapRange tiltRange = new MapRange(30, 90);
    private MapBounds panBounds = baseProjection.getBounds();
    private boolean rotatable = true, kineticRotation = true;
    private int fieldOfViewY = 70, tileThreadPoolSize = 1;
    private PanningMode panningMode = PanningMode.PANNING_MODE_FREE;
    private MapVec mainLightDirection = new MapVec(0.35, 0.35, -0.87);
    private Bitmap watermarkBitmap;
    private float watermarkScale = 1;
    private ScreenPos focusPointOffset = new ScreenPos(0, 0);

    public Projection getBaseProjection() { return baseProjection; }
    public MapRange getZoomRange() { return zoomRange; }
    public void setZoomRange(MapRange range) { zoomRange = range; }
    public MapRange getTiltRange() { return tiltRange; }
    public void setTiltRange(MapRange range) { tiltRange = range; }
    public MapBounds getPanBounds() { return panBounds; }
    public void setPanBounds(MapBounds bounds) { panBounds = bounds; }
    /**
     * These setters only store the value, with no getter here, so nothing reads it back; in the
     * Carto SDK these options change how the map is drawn and can be read back.
     */
    public void setRotatable(boolean b) { rotatable = b; }
    public void setKineticRotation(boolean b) { kineticRotation = b; }
    public void setFieldOfViewY(int fov) { fieldOfViewY = fov; }
    public void setTileThreadPoolSize(int n) { tileThreadPoolSize = n; }
    public void setPanningMode(PanningMode mode) { panningMode = mode; }
    public void setMainLightDirection(MapVec dir) { mainLightDirection = dir; }
    public void setWatermarkBitmap(Bitmap bitmap) { watermarkBitmap = bitmap; }
    public void setWatermarkScale(float scale) { watermarkScale = scale; }
    public ScreenPos getFocusPointOffset() { return focusPointOffset; }
    public void setFocusPointOffset(ScreenPos offset) { focusPointOffset = offset; }
}
