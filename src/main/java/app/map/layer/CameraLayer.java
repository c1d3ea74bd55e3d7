/*
 * Loads camera points from a remote JSON service and shows each one as a marker on the map,
 * opening a detail view when a marker is tapped. The constructor builds one shared marker style
 * and then starts the request, so the style exists before any response adds markers. Each marker
 * carries a class tag, an id and a title as metadata. The click handler reads these back to tell
 * its own markers apart and to fill the detail view.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;

import java.util.HashMap;
import java.util.Map;

import app.map.overlay.PointMarkerSource;
import app.map.overlay.ElementClickListener;
import app.network.HttpClient;
import app.core.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class CameraLayer extends PointMarkerSource implements ElementClickListener {
    /**
     * Used for resources, for the login token and, in the click handler, as the hosting activity.
     * Clicks need it to be a MainActivity2, because it is cast without a check.
     */
    private final Context context;
    /**
     * Built once in initMarkerStyle and shared by every marker this layer adds.
     */
    private MarkerStyle markerStyle;

    public CameraLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
        // Must run before fetchCameras, so that markerStyle is set when the response callback
        // creates markers.
        initMarkerStyle();
        fetchCameras();
    }

    private void initMarkerStyle() {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(
                BitmapUtils.createBitmapFromAndroidBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_camera)
                )
        );
        builder.setSize(15);
        markerStyle = builder.buildStyle();
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getActiveImage");
        params.put("resName", "res");
        // The uuid entry carries the login token, which is read again on each call.
        params.put("uuid", AppUtils.getLoginToken(context));
        return params;
    }

    private void fetchCameras() {
        HttpClient.requestV4Json(
                buildRequestParams(),
                response -> parseCameras(response),
                error -> {
                    String e = error + "";
                }
        );
    }

    private void parseCameras(JSONObject response) {
        try {
            // Expects a body shaped like {res: {data: [...]}}, where the res key matches the
            // resName sent in the request.
            JSONArray dataArray = response.getJSONObject("res").getJSONArray("data");

            // A JSONException on any entry jumps to the catch below and ends the loop. Markers
            // already added stay, and later entries are dropped.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);

                // The x value becomes the MapPos x coordinate and y becomes its y, whatever the
                // local names suggest.
                double lat = obj.getDouble("x");
                double lng = obj.getDouble("y");
                MapPos mapPos = new MapPos(lat, lng);

                int id = obj.getInt("id");
                String title = obj.getString("title");

                addCameraMarker(id, mapPos, title);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addCameraMarker(int id, MapPos mapPos, String title) {
        Marker marker = new Marker(mapPos, markerStyle);
        // Metadata values are strings, so the id is stored as text and parsed back to an int in
        // onElementClick.
        marker.setMetaDataElement("__class_name", new Variant("CAMERA_LAYER"));
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        marker.setMetaDataElement("title", new Variant(title));

        add(marker);
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Elements from other sources carry a different tag, so this returns false and leaves them
        // to other handlers.
        if (!"CAMERA_LAYER".equals(vectorElement.getMetaDataElement("__class_name").getString())) {
            return false;
        }

        ((MainActivity2) context).runOnUiThread(() ->
                ((MainActivity2) context).showCameraDetail(
                        Integer.parseInt(vectorElement.getMetaDataElement("id").getString()),
                        vectorElement.getMetaDataElement("title").getString(),
                        vectorElement.getGeometry().getCenterPos()
                )
        );
        // True tells the caller that this layer consumed the click.
        return true;
    }
}
