/*
 * Converts a server JSON object into route details. The string under data is parsed by Gson into
 * RouteData items, and each item becomes a RouteLayer with its name, icon index, styled lines and
 * flag markers for its waypoints. All layers go into one group inside a car-type RouteDetails.
 * parse stores the context that loadFlagBitmap needs, so createMarkers works only after parse has
 * set it.
 */
package app.route.display;

import android.content.Context;
import android.graphics.Bitmap;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.routing.RouteStep;
import app.routing.model.RouteDetails;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

import org.zenvevex.map.utils.DrawableConverter;

public class RouteParser {

    public Context context;

    public RouteDetails parse(Context context, JSONObject final_data) {
        this.context = context;

        Type type = new TypeToken<List<RouteData>>(){}.getType();
        List<RouteData> routeDetails = new ArrayList<>();
        // A missing data key throws JSONException, which is logged; parsing then continues with
        // the empty list and returns details holding one empty group.
        try {
            routeDetails = new Gson().fromJson(final_data.getString("data"), type);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        List<RouteStep> routeLayers = new ArrayList<>();
        for (RouteData routeData : routeDetails) {
            RouteLayer routeLayer = new RouteLayer(context);
            routeLayer.setName(routeData.getName());

            routeLayer.setIndex(routeData.getIndex());
            routeLayer.buildLines(routeData.getRoutePoints());

            routeLayer.setMarkers(createMarkers(routeData.getWayPoints()));

            routeLayers.add(routeLayer);
        }

        List<List<RouteStep>> routeInstructions = new ArrayList<>();
        routeInstructions.add(routeLayers);

        RouteDetails routeDetail = new RouteDetails(RouteDetails.RouteType.Car);
        routeDetail.setRouteInstructions(routeInstructions);
        return routeDetail;
    }

    public final List<Marker> createMarkers(List<Double[]> wayPoints) {
        List<Marker> markers = new ArrayList<>();

        // Each waypoint gets its own style and a freshly loaded flag bitmap, with size 15, and is
        // never hidden when it overlaps other markers.
        for (Double[] poi : wayPoints) {
            MapPos pos = new MapPos(poi[0], poi[1]);

            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(15.f);
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(loadFlagBitmap()));
            markerStyleBuilder.setHideIfOverlapped(false);

            MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
            markers.add(new Marker(pos, markerStyle));
        }

        return markers;
    }

    public final Bitmap loadFlagBitmap() {
        return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }
}
