/*
 * Loads one fixed online layer of culture events from a remote JSON service and shows each event
 * as a marker, opening an event detail view on tap. The constructor builds the shared marker style
 * first and then sends the request. The response callback turns every entry into a marker whose
 * metadata holds all the fields the detail view needs. The click handler reads those fields back,
 * so what is stored in addEventMarker must match what onElementClick reads.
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

public class CultureEventLayer extends PointMarkerSource implements ElementClickListener {
    /**
     * Used for resources, for the token and, on click, as the hosting activity. It must be a
     * MainActivity2, because it is cast without a check.
     */
    private final Context context;
    /**
     * Shared by all event markers and set before any response can arrive.
     */
    private MarkerStyle markerStyle;

    public CultureEventLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
        // The order matters: the style must exist before fetchCultureEvents can trigger
        // parseEvents.
        initMarkerStyle();
        fetchCultureEvents();
    }

    private void initMarkerStyle() {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_culture_event_marker)
        ));
        builder.setSize(15);
        markerStyle = builder.buildStyle();
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getOnlineLayer");
        // The layer is chosen by this fixed id sent with getOnlineLayer. The reply is read from
        // the res key named by resName.
        params.put("id", "229");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");
        return params;
    }

    private void fetchCultureEvents() {
        HttpClient.requestV4Json(buildRequestParams(),
                response -> parseEvents(response),
                error -> {
                    String e = error + "";
                }
        );
    }

    private void parseEvents(JSONObject response) {
        try {
            // Expects {res: {data: [...]}}. A missing res or data key throws at once, and no
            // markers are added.
            JSONArray dataArray = response.getJSONObject("res").getJSONArray("data");

            // A JSONException on any entry ends the loop through the catch below. Earlier markers
            // stay and later entries are dropped.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);

                int id = obj.getInt("id");
                double x = obj.getDouble("x");
                double y = obj.getDouble("y");
                // Field x becomes the MapPos x and field y becomes its y.
                MapPos mapPos = new MapPos(x, y);
                String name = obj.getString("name");
                // The fields dec and vahed are read as they stand into description and unit. All
                // seven fields must be present, or the getter throws and ends the loop.
                String description = obj.getString("dec");
                String unit = obj.getString("vahed");
                String date = obj.getString("date");
                String link = obj.getString("url");

                addEventMarker(id, mapPos, name, description, unit, date, link);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addEventMarker(int id, MapPos mapPos, String name, String description, String unit, String date, String link) {
        Marker marker = new Marker(mapPos, markerStyle);
        // Every value is stored as a string, and the id is parsed back to an int on click.
        marker.setMetaDataElement("__class_name", new Variant("CULTURE_EVENTS_LAYER"));
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        marker.setMetaDataElement("name", new Variant(name));
        marker.setMetaDataElement("description", new Variant(description));
        marker.setMetaDataElement("unit", new Variant(unit));
        marker.setMetaDataElement("date", new Variant(date));
        marker.setMetaDataElement("link", new Variant(link));

        add(marker);
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Only markers tagged CULTURE_EVENTS_LAYER are handled. showCultureEventDetail takes the
        // id and then the marker's geometry centre, followed by the text fields in the order they
        // were stored.
        if (!"CULTURE_EVENTS_LAYER".equals(vectorElement.getMetaDataElement("__class_name").getString())) {
            return false;
        }

        ((MainActivity2) context).runOnUiThread(() ->
                ((MainActivity2) context).showCultureEventDetail(
                        Integer.parseInt(vectorElement.getMetaDataElement("id").getString()),
                        vectorElement.getGeometry().getCenterPos(),
                        vectorElement.getMetaDataElement("name").getString(),
                        vectorElement.getMetaDataElement("description").getString(),
                        vectorElement.getMetaDataElement("unit").getString(),
                        vectorElement.getMetaDataElement("date").getString(),
                        vectorElement.getMetaDataElement("link").getString()
                )
        );

        // True marks the click as handled by this layer.
        return true;
    }
}
