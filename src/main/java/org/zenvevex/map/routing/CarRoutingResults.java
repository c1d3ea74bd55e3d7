/*
 * Wraps a routing response whose res.data array holds alternative routes, each a JSON array of
 * segment objects, and keeps a cursor rindex that selects the current route. next and prev move
 * that cursor between 0 and the route count minus one, and the overloads of drawResponse and
 * getResponseDescription without an index act on it. Drawing adds, per segment, numbered point
 * markers to one overlay and a coloured polyline to another. The description turns the first
 * segment's instruction rows into CarInstruction objects.
 */
package org.zenvevex.map.routing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.utils.SVGNumber;

public class CarRoutingResults implements IRoutingResult {
    private JSONObject json;
    /**
     * Index of the current route, starting at 0.
     */
    private int rindex;
    private static final String TAG = "xx";

    public CarRoutingResults(JSONObject json, Context cntx) {
        this.json = json;
        this.rindex = 0;
    }

    @Override
    public int getResponseCount() {
        try {
            // A response without res or data counts as zero routes instead of raising.
            return json.getJSONObject("res").getJSONArray("data").length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    protected JSONArray getInstruction(int index) throws JSONException {
        return json.getJSONObject("res").getJSONArray("data").getJSONArray(index);
    }

    private void drawBusLine(JSONObject _json, ArrayWayOverlay overlay, int color) throws JSONException {
        Log.d(TAG, "here3");
        Log.d(TAG, _json.toString());
        if (!_json.isNull("path")) {
            // Only the first entry of path.list is drawn; pt is a single row holding one GeoPoint
            // per path element.
            GeoPoint[][] pt = new GeoPoint[1][_json.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path").length()];
            JSONArray path = _json.getJSONObject("path").getJSONArray("list").getJSONObject(0)
                    .getJSONArray("path");
            for (int j = 0; j < path.length(); j++) {
                pt[0][j] = new GeoPoint(path.getJSONObject(j).getDouble("lat"), path.getJSONObject(j).getDouble("lng"));
            }
            // An empty path adds no way to the overlay.
            if (pt[0].length > 0) {
                OverlayWay way = new OverlayWay(pt);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                // An alpha of 92 out of 255 draws the line semi-transparent.
                paint.setAlpha(92);
                paint.setStrokeWidth(6);

                way.setPaint(paint, paint);
                overlay.addWay(way);
            }
        }
    }

    /**
     * Draw station points
     * 
     * @param _json point JSONObject
     * @param overlay overlay to add point to it
     * @param marker overlay marker
     */
    private void drawBusStation(JSONObject _json, ArrayItemizedOverlay overlay, Drawable marker) throws JSONException {
        Log.d(TAG, _json.toString());
        if (!_json.isNull("point")) {
            JSONArray pointList = _json.getJSONObject("point").getJSONArray("list");
            for (int j = 0; j < pointList.length(); j++) {
                GeoPoint p = new GeoPoint(pointList.getJSONObject(j).getDouble("lat"), pointList.getJSONObject(j)
                        .getDouble("lng"));
                // Markers are labelled 1, 2, 3 in list order through SVGNumber and centred on
                // their point.
                OverlayItem it = new OverlayItem(p, "sss", "xxxx", ArrayItemizedOverlay.boundCenter(SVGNumber
                        .svgOf(j + 1).toDrawable()));
                overlay.addItem(it);
            }
        }
    }

    @Override
    public synchronized void drawResponse(ArrayWayOverlay overlay, ArrayItemizedOverlay overlayStation)
            throws JSONException {
        drawResponse(rindex, overlay, overlayStation);
    }

    @Override
    public synchronized void drawResponse(int index, ArrayWayOverlay overlay, ArrayItemizedOverlay overlayStation)
            throws JSONException {
        // Colours rotate per segment; with six colours the seventh segment (i = 6) gets GREEN
        // again, since 6 % 6 is 0.
        int colors[] = { Color.GREEN, Color.BLUE, Color.RED, Color.CYAN, Color.YELLOW, Color.MAGENTA };
        int colorSelect = 0;
        JSONArray instruction = getInstruction(index);
        Log.d(TAG, "here1");
        for (int i = 0; i < instruction.length(); i++) {
            drawBusStation(instruction.getJSONObject(i), overlayStation, null);
            Log.d(TAG, "here2");
            drawBusLine(instruction.getJSONObject(i), overlay, colors[(colorSelect++) %colors.length]);
        }
    }

    @Override
    public ArrayList<IRouteInstruction> getResponseDescription() throws JSONException {
        return getResponseDescription(rindex);
    }

    @Override
    public ArrayList<IRouteInstruction> getResponseDescription(int index) throws JSONException {
        ArrayList<IRouteInstruction> lst = new ArrayList<IRouteInstruction>();
        // Instructions come only from the first segment of the chosen route.
        JSONArray instruction = getInstruction(index).getJSONObject(0).getJSONArray("instruction");
        // The loop stops one short, so the last instruction row is never turned into a
        // CarInstruction.
        for (int i = 0; i < instruction.length() - 1; i++) {
            JSONArray data = instruction.getJSONArray(i);
            CarInstruction ins = new CarInstruction(
                    data.getString(0),
                    data.getString(1),
                    data.getInt(2),
                    data.getInt(3),
                    data.getInt(4),
                    data.getString(5),
                    data.getString(6),
                    data.getInt(7),
                    data.length() > 8 ? data.getString(8) : null
            );
            if (ins != null) {
                lst.add(ins);
            }
        }
        return lst;
    }

    @Override
    public boolean next() {
        // With three routes rindex can reach 2 at most; with zero routes the bound is -1, so next
        // always refuses.
        if (rindex >= getResponseCount() - 1) {
            return false;
        }
        rindex++;
        return true;
    }

    @Override
    public boolean prev() {
        // prev stops at the first route.
        if (rindex <= 0) {
            return false;
        }
        rindex--;
        return true;
    }

    @Override
    public int getIndex() {
        return rindex;
    }

}
