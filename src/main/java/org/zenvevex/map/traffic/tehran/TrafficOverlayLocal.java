/*
 * Periodically fetches groups of road ids, each paired with a color, from a remote service, reads
 * each group's line geometry from the local traffic table, and swaps the resulting colored ways
 * into the overlay in one step. A Timer created by show or startTrafficLoading runs
 * loadTrafficColor on the timer thread, and hide cancels it. loadTrafficColor opens the database
 * handle and the temporary list that drawLine then fills, so drawLine depends on that order.
 * Drawing goes through drawOverlayBitmap, which filters each TrafficWay by road class and zoom,
 * lets the way pick its geometry and stroke for that zoom, reprojects it only when the zoom
 * changed, and then builds and strokes its path.
 */
package org.zenvevex.map.traffic.tehran;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.android.maps.Projection;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.JSONParser;
import org.zenvevex.map.utils.DeviceUuidFactory;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;

public class TrafficOverlayLocal extends ArrayWayOverlay {

    private Context context;
    private DatabaseAdapter db;
    /**
     * Ways built during one load; drawLine fills it and addWays receives it only after every color
     * group is read, so the overlay never holds a half-loaded set.
     */
    private Collection<OverlayWay> tmpList;
    protected long interval;
    protected Byte zoom;
    /**
     * Returns a new task on each call because a TimerTask cannot be scheduled twice; each run
     * performs a full reload.
     */
    private TimerTask loadColor() {
        return new TimerTask() {

            public void run() {
                loadTrafficColor();
            }
        };
    }
    Timer timer = null;
    /**
     * Set after any non-null response from the service, even when parsing that response then
     * failed.
     */
    private boolean trafficHasBeenLoaded = false;

    /**
     * Compared against the color passed to drawLine and against the paint color in
     * TrafficWay.setZoom to choose stroke widths.
     */
    final int green = 3132530;
    final int yellow = 16767744;
    final int red = 12597804;

    private TrafficOverlayLocal(Context context, long interval, Paint paintFill, Paint paintOutline) {
        super(paintFill, paintOutline);
        this.doualBitmap = true;
        this.context = context;
        this.interval = interval;
    }

    /**
     * The only way to construct the overlay: one gray 4-pixel stroke paint at alpha 150 serves as
     * both default fill and outline, while each loaded way later carries its own paint; interval
     * is the reload period in milliseconds handed to Timer.
     */
    public static TrafficOverlayLocal buildTrafficOverLay(Context context, long interval) {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4);
        // FixMe get color from a color resource
        paint.setColor(Color.GRAY);
        paint.setStyle(Style.STROKE);
        paint.setAlpha(150);

        return new TrafficOverlayLocal(context, interval, paint, paint);
    }

    /**
     * Adds one TrafficWay per row whose id appears in ttccids, a comma-separated id list placed
     * directly into the IN clause, all drawn in the given color; db and tmpList must already be
     * set by loadTrafficColor.
     */
    private void drawLine(String ttccids, int color) {

        try {
            synchronized (db) {
                // data1 is the main line geometry as WKB, data2 an optional second geometry, and
                // class the road class text later parsed by PathClass.
                Cursor result = db.query("SELECT data1,data2,class,id FROM traffic where id in(" + ttccids + ")");

                result.moveToFirst();
                GeoPoint[][] pt;
                GeoPoint[][] up;

                if (result.getCount() > 0)
                    while (!result.isAfterLast()) {
                        // Each way holds a single segment, so the outer array always has length 1.
                        pt = new GeoPoint[1][];
                        ArrayList<GeoPoint> points = new WKBParser(result.getBlob(0)).readLine();

                        pt[0] = new GeoPoint[points.size()];
                        int i = 0;
                        for (GeoPoint point : points) {
                            pt[0][i++] = point;
                        }
                        up = null;
                        // When data2 is NULL, up stays null and the way carries only its main
                        // geometry.
                        if (!result.isNull(1)) {
                            up = new GeoPoint[1][];
                            points = new WKBParser(result.getBlob(1)).readLine();

                            up[0] = new GeoPoint[points.size()];
                            i = 0;
                            for (GeoPoint point : points) {
                                up[0][i++] = point;
                            }
                        }

                        Paint paint;
                        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setStrokeCap(Cap.ROUND);
                        paint.setStrokeJoin(Join.ROUND);
                        paint.setDither(false);
                        paint.setAntiAlias(true);
                        paint.setColor(color);

                        // Every branch uses alpha 200; red and yellow get width 3 and all other
                        // colors width 5, and this is only the starting stroke because setZoom
                        // rewrites width and alpha before each draw.
                        if (color == red) {
                            paint.setAlpha(200);
                            paint.setStrokeWidth(3f);
                        }

                        else if (color == yellow) {
                            paint.setAlpha(200);
                            paint.setStrokeWidth(3f);
                        } else if (color == green) {
                            paint.setAlpha(200);
                            paint.setStrokeWidth(5f);
                        }else {
                            paint.setAlpha(200);
                            paint.setStrokeWidth(5f);
                        }
                        paint.setStyle(Style.STROKE);

                        // The same Paint object is passed as fill and outline, so the changes
                        // setZoom makes apply to both.
                        tmpList.add(new TrafficWay(pt, up, paint, paint,
                                result.getString(2)));

                        result.moveToNext();
                    }
                result.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts module, method, resName and the device uuid as form parameters and expects
     * res.data.colors to be an array of [idList, colorString] pairs; for example ["12,15",
     * "#ff0000"] adds the rows with ids 12 and 15 in that color. A null response leaves the
     * current ways untouched.
     */
    public void loadTrafficColor() {
        JSONParser jProfile = new JSONParser();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

        nameValuePairs.add(new BasicNameValuePair("module", "Native"));
        nameValuePairs.add(new BasicNameValuePair("method", "getColors"));
        nameValuePairs.add(new BasicNameValuePair("resName", "res"));
        nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUuidFactory
                .getInstance(null).getDeviceUuid().toString()));
        JSONObject jObject = jProfile.getJSONFromUrl(
                "http://colors-service.example/controller.php", nameValuePairs);
        if (jObject != null) {
            try {
                db = Factory.getInstance(null).getDataBase(context);
                JSONArray colors = jObject.getJSONObject("res")
                        .getJSONObject("data").getJSONArray("colors");
                tmpList = new ArrayList<OverlayWay>(colors.length());
                String cl;
                for (int i = 0; i < colors.length(); i++) {
                    cl = colors.getJSONArray(i).getString(1);
                    // An unparseable color string makes Color.parseColor throw
                    // IllegalArgumentException, which is not among the exceptions caught below and
                    // propagates out of this method.
                    int color = Color.parseColor(cl);
                    String ttccids = colors.getJSONArray(i).getString(0);
                    drawLine(ttccids, color);
                }
                // Old ways are cleared and the new set added together only after all groups are
                // built.
                this.clear();
                this.addWays(tmpList);
                // The handle is obtained again on every run and dropped here once loading ends.
                db.close();
                db = null;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // If building the ways runs out of memory, the partial list is dropped and the
                // overlay emptied rather than left half-filled.
                e.printStackTrace();
                tmpList = null;
                this.clear();
            }

            trafficHasBeenLoaded = true;

        }

    }

    @Override
    public void hide() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.hide();
    }

    @Override
    public void show() {
        // Whether or not data was loaded before, the first reload starts at once and repeats every
        // interval milliseconds; Timer rejects an interval of zero or less with
        // IllegalArgumentException, caught below.
        super.show();
        try {
            timer = new Timer();
            if (trafficHasBeenLoaded)
                timer.scheduleAtFixedRate(loadColor(), 0, this.interval);
            else
                timer.scheduleAtFixedRate(loadColor(), 0, this.interval);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts reloading after a 2 ms delay without calling show.
     */
    public void startTrafficLoading() {
        timer = new Timer();
        timer.scheduleAtFixedRate(loadColor(), 2, this.interval);
    }

    /**
     * Draws ways in index order and stops early if drawing is interrupted or the way list changes
     * size mid-loop.
     */
    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        int numberOfWays = size();

        TrafficWay trafficWay;
        for (int wayIndex = 0; wayIndex < numberOfWays; wayIndex++) {
            if (isInterrupted() || sizeHasChanged()) {
                break;
            }

            trafficWay = (TrafficWay) createWay(wayIndex);

            if (trafficWay == null) {
                // no current way
                continue;
            }

            // Skips road classes not shown at this zoom; for example a K way is skipped below zoom
            // 16.
            if (!trafficWay.type.isShow(drawZoomLevel)) {
                continue;
            }

            // Locked per way because setZoom swaps its nodes and paint and cachedWayPositions is
            // rewritten here.
            synchronized (trafficWay) {
                // Must run before the node check, since it chooses the geometry (up below zoom 13,
                // the main line otherwise) and the stroke for this zoom.
                trafficWay.setZoom(drawZoomLevel);
                if (trafficWay.wayNodes == null || trafficWay.wayNodes.length == 0) {
                    // nothing to draw
                    continue;
                }

                // Screen positions are recomputed only when the zoom differs from the last
                // projection, reusing the existing Point objects.
                if (drawZoomLevel != trafficWay.cachedZoomLevel) {
                    for (int i = 0; i < trafficWay.cachedWayPositions.length; i++) {
                        for (int j = 0; j < trafficWay.cachedWayPositions[i].length; j++) {
                            trafficWay.cachedWayPositions[i][j] = projection.toPoint(trafficWay.wayNodes[i][j], trafficWay.cachedWayPositions[i][j], drawZoomLevel);
                        }
                    }
                    trafficWay.cachedZoomLevel = drawZoomLevel;
                }

                // Calls the superclass path builder, not the TrafficWay overload declared below.
                super.assemblePath(drawPosition, trafficWay);
                drawPathOnCanvas(canvas, trafficWay);
            }
        }
    }

    @Override
    protected void drawPathOnCanvas(Canvas canvas, OverlayWay trafficWay) {
        super.drawPathOnCanvas(canvas, trafficWay);
    }

    /**
     * Builds one subpath per segment, starting at its first point and offsetting every point by
     * drawPosition so coordinates are relative to the bitmap origin; each segment needs at least
     * two points because index 1 is read.
     */
    protected void assemblePath(Point drawPosition, TrafficWay trafficWay) {
        this.path.reset();
        for (int i = 0; i < trafficWay.cachedWayPositions.length; i++) {
            shiftPath(trafficWay.cachedWayPositions[i][0], trafficWay.cachedWayPositions[i][1], 4f);
            this.path.moveTo(trafficWay.cachedWayPositions[i][0].x - drawPosition.x,trafficWay.cachedWayPositions[i][0].y - drawPosition.y);

                /* calculate intermediate polygon points */
            for (int j = 1; j < trafficWay.cachedWayPositions[i].length; j++) {
                this.path.lineTo(trafficWay.cachedWayPositions[i][j].x - drawPosition.x, trafficWay.cachedWayPositions[i][j].y - drawPosition.y);
            }
            shiftBack();
        }
    }

    private void shiftPath(Point current, Point next, float arrowWidth) {
    }

    private void shiftBack() {
    }

    /**
     * Road classes read from the class column; any value that does not parse falls back to OW.
     */
    private enum PathClass {
        K, SQ, TU, NS, SN, WE, EW, SW, WS, NW, WN, SE, ES, NE, EN, AVE, RL, OW;

        /**
         * Removes every "HW " substring before the name lookup, so "HW NS" parses as NS; a null or
         * unknown string is caught and yields OW.
         */
        public static PathClass parse(String s) {
            PathClass retval = null;
            try {
                retval = PathClass.valueOf(s
                        .replaceAll("HW ", ""));
                if (retval == null) {
                    retval = PathClass.OW;
                }
            } catch (Throwable e) {
                retval = PathClass.OW;
            }
            return retval;
        }

        /**
         * K appears from zoom 16, SQ and RL from zoom 14, and every other class at all zooms.
         */
        public boolean isShow(byte zoom) {
            if (K.equals(this)) {
                return zoom >= 16;

            } else if (SQ.equals(this)) {
                return zoom >= 14;
            } else if (RL.equals(this)) {
                return zoom >= 14;
            }

            return true;
        }

        /**
         * Overload that compares ordinals; isShow calls it with constants on this, so other is
         * never null there.
         */
        public boolean equals(PathClass other) {
            return other.ordinal() == ordinal();
        }
    }

    /**
     * Keeps two geometries: down is the main line from data1, up the optional one from data2, and
     * setZoom chooses which becomes the drawn nodes.
     */
    private class TrafficWay extends OverlayWay {
        final PathClass type;
        private byte oldZoom = 0;
        private GeoPoint[][] up;
        private GeoPoint[][] down;

        public TrafficWay(GeoPoint[][] pt, GeoPoint[][] up, Paint paintFill,
                          Paint paintOutline, String cl) {
            super(pt, paintFill, paintOutline);
            this.up = up;
            this.down = pt;
            this.type = PathClass.parse(cl);
        }
//FixME move set zoom to the ArrayWayOverlay class
        public void setZoom(byte zoom) {
            // Nodes are swapped only when the zoom changes, and oldZoom starts at 0.
            if (zoom != oldZoom) {
                if (zoom < 13) {
                    setWayNodes(up);
                } else {
                    setWayNodes(down);
                }
                oldZoom = zoom;
            }
            paintFill.setStrokeCap(Cap.BUTT);
            float width = 0;
            switch (zoom) {
                case 16:
                    width += 0.5;
                case 15:
                    width += 0.5;
                case 14:
                    width += 5.5;
                    paintFill.setAlpha(120);
                    break;
                case 17:
                case 18:
                    width = 7;
                    {
                        paintFill.setAlpha(80);
                        break;
                    }
                default:

                    if (paintFill.getColor() == red) {
                        width = 3f;
                    }

                    else if (paintFill.getColor() == yellow) {
                        width = 3f;
                    } else if (paintFill.getColor() == green) {
                        width = 3f;
                    }else {
                        width = 3f;
                    }
                    paintFill.setStrokeCap(Cap.ROUND);
                    paintFill.setAlpha(200);
                    break;
            }
            if (type == PathClass.RL || type == PathClass.K) {
                width -= 3f;
            }
            paintFill.setStrokeWidth(width);

        }

    }

}
